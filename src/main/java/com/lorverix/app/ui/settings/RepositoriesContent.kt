/*
 * Lays out the plugin part of the You tab: a global run switch, an add-repository form, and one
 * block per repository listing its plugins, each with an enable switch and a Test button. The add
 * form reads and writes RepoAddUi through the view model. A filter query held here is applied to
 * every repository's plugin list before it is drawn. Test results arrive in a map keyed
 * "repoId/pluginId", where a present key with a null value marks a running test. Turning a plugin
 * on goes through onConsent or onEnable, turning it off goes straight to the view model, and
 * removal goes through onRemove.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lorverix.app.data.repo.InstalledPlugin
import com.lorverix.app.data.repo.PluginRepo
import com.lorverix.app.data.repo.PluginTestResult
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.plugins.PluginPermissions
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

/**
 * REPOSITORIES — the Run plugins switch, adding a repository by link, and per repository its
 * plugins with enable switches and a test. Enabling goes through [onConsent] / [onEnable], which
 * ask for consent first when the repository has none; removing goes through [onRemove], which
 * asks before deleting.
 */
@Composable
internal fun RepositoriesContent(
    repos: List<PluginRepo>,
    settings: AppSettings,
    repoAdd: RepoAddUi,
    vm: YouViewModel,
    tests: Map<String, PluginTestResult?>,
    onRemove: (PluginRepo) -> Unit,
    onConsent: (PluginRepo, String) -> Unit,
    onEnable: (PluginRepo, List<String>) -> Unit,
) {
    ToggleRow(
        "Run plugins",
        "Plugins from your repositories look for more streams when you open a title.",
        settings.pluginsEnabled,
    ) { v -> vm.update { it.copy(pluginsEnabled = v) } }
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This warning does not depend on the Run plugins switch, because pluginsRunnable is read
        // from the view model, not from the settings.
        if (!vm.pluginsRunnable) {
            Text("Plugins cannot run on this device.", color = vermilion, style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            "A repository lists plugins. Nothing runs until you allow the repository and turn a plugin on.",
            color = paperMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Every keystroke goes to setRepoInput. The field shows repoAdd.input, so its text changes
        // only when the view model publishes the new value.
        OutlinedTextField(
            value = repoAdd.input,
            onValueChange = vm::setRepoInput,
            label = { Text("Repository link") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        repoAdd.error?.let { Text(it, color = vermilion, style = MaterialTheme.typography.bodyMedium) }
        // Disabled while an add is in flight, and while the link is empty or whitespace, so
        // addRepo is not started twice or with nothing to add. The label reads "Adding…" in the
        // meantime.
        InkButton(
            if (repoAdd.busy) "Adding…" else "Add repository",
            onClick = vm::addRepo,
            enabled = !repoAdd.busy && repoAdd.input.isNotBlank(),
        )

        // The filter only matters once the lists are long; it narrows every repository at once.
        var query by rememberSaveable { mutableStateOf("") }
        // Counts plugins across all repositories. Three repositories of three plugins each (9 in
        // all) show the filter, while 8 in all hide it. The query stays applied even when the
        // field is hidden.
        if (repos.sumOf { it.plugins.size } > 8) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Filter plugins") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors(),
            )
        }
        // Each repository gets its filtered plugins for the list. RepositoryBlock still uses the
        // full repo.plugins for Enable all and for the empty-repository message.
        repos.forEach { repo ->
            RepositoryBlock(repo, YouLogic.filterPlugins(repo.plugins, query), vm, tests, onRemove, onConsent, onEnable)
        }
    }
}

/**
 * Draws one repository: its name, a byline, the description, the link and the last error, then the
 * Refresh, Enable all and Remove actions, then a PluginRow for each plugin passed in.
 */
@Composable
private fun RepositoryBlock(
    repo: PluginRepo,
    plugins: List<InstalledPlugin>,
    vm: YouViewModel,
    tests: Map<String, PluginTestResult?>,
    onRemove: (PluginRepo) -> Unit,
    onConsent: (PluginRepo, String) -> Unit,
    onEnable: (PluginRepo, List<String>) -> Unit,
) {
    Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(repo.name, color = paper, style = MaterialTheme.typography.titleMedium)
        // Blank version and author parts are dropped, so the byline can shrink to the consent
        // state alone. For example, "v2 · allowed" or just "not allowed yet".
        val byline = listOfNotNull(
            repo.version.takeIf { it.isNotBlank() }?.let { "v$it" },
            repo.author?.takeIf { it.isNotBlank() }?.let { "by $it" },
            if (repo.consented) "allowed" else "not allowed yet",
        ).joinToString(" · ")
        Text(byline, color = paperMuted, style = MaterialTheme.typography.labelMedium)
        if (repo.description.isNotBlank()) {
            Text(repo.description, color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        }
        Text(repo.manifestUrl, color = paperMuted, style = MaterialTheme.typography.labelMedium)
        // The last refresh failed; the plugins shown are from the refresh before it.
        repo.lastError?.let { Text(it, color = vermilion, style = MaterialTheme.typography.bodyMedium) }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            InkTextButton("Refresh", { vm.refreshRepo(repo) }, contentDescription = "Refresh ${repo.name}")
            // Enable all covers only the plugins still off, so nothing already on is touched.
            val off = repo.plugins.filter { !it.enabled }.map { it.info.id }
            // Hidden when every plugin is already on, and also when the repository lists none.
            if (off.isNotEmpty()) {
                InkTextButton("Enable all", { onEnable(repo, off) }, contentDescription = "Enable all in ${repo.name}")
            }
            InkTextButton("Remove", { onRemove(repo) }, color = vermilion, contentDescription = "Remove ${repo.name}")
        }
        // Checks the unfiltered list, so a filter that matches nothing in this repository shows no
        // message rather than this one.
        if (repo.plugins.isEmpty()) {
            Text("This repository lists no plugins.", color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        }
        // The same key is used twice. The lookup gives the result, and the membership test tells a
        // running test (key present, value null) from one never run (key absent).
        plugins.forEach { plugin -> PluginRow(repo, plugin, vm, tests["${repo.id}/${plugin.info.id}"], "${repo.id}/${plugin.info.id}" in tests, onConsent) }
    }
}

/**
 * Draws one plugin: a switch titled with its name and version, its types and permission lines, and
 * a Test button followed by the latest result.
 */
@Composable
private fun PluginRow(
    repo: PluginRepo,
    plugin: InstalledPlugin,
    vm: YouViewModel,
    result: PluginTestResult?,
    tested: Boolean,
    onConsent: (PluginRepo, String) -> Unit,
) {
    val info = plugin.info
    val title = if (info.version.isBlank()) info.name else "${info.name} ${info.version}"
    ToggleRow(title, info.description, plugin.enabled) { on ->
        // Turning on asks for consent when the repository has none; turning off never does.
        if (on) onConsent(repo, info.id) else vm.setPluginEnabled(repo.id, info.id, false)
    }
    Column(modifier = Modifier.padding(start = 8.dp)) {
        if (info.types.isNotEmpty()) {
            Text("For: " + info.types.joinToString(", "), color = paperMuted, style = MaterialTheme.typography.labelMedium)
        }
        info.permissions.forEach {
            Text(PluginPermissions.describe(it), color = paperMuted, style = MaterialTheme.typography.labelMedium)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            InkTextButton("Test", { vm.testPlugin(repo.id, info) }, contentDescription = "Test ${info.name}")
            // A key with no result yet marks a test that is still running.
            val line = when {
                !tested -> null
                result == null -> "Testing…"
                // For example, a result of one stream in 2300 ms reads "Found 1 stream in 2.3 s".
                // Any other count takes the plural.
                result.ok -> "Found ${result.streamCount} stream${if (result.streamCount == 1) "" else "s"} in " +
                    "%.1f s".format(result.elapsedMs / 1000.0)
                else -> result.error ?: "The plugin failed."
            }
            // Failed results are drawn in vermilion. The running and success lines are drawn in
            // gold.
            line?.let {
                Text(
                    it,
                    color = if (result != null && !result.ok) vermilion else gold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
