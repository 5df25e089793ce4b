/*
 * Renders the Repositories settings section as a lazy-list item: a header with a summary of repo,
 * plugin and enabled-plugin counts plus a RepositoriesBadge, and a body drawn by
 * RepositoriesSectionContent. It holds no state of its own; every State and MutableState it
 * receives is handed unchanged to the body, so removingRepo, consenting and enableAllAfterConsent
 * stay shared with whichever code created them.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorverix.app.data.repo.PluginRepo
import com.lorverix.app.data.settings.AppSettings

/** The Repositories collapsible section item. */
internal class RepositoriesSectionItem(
    private val pluginCount: Int,
    private val enabledPlugins: Int,
    private val sections: ExpandedSections,
    private val repos: State<List<PluginRepo>>,
    private val settings: State<AppSettings>,
    private val vm: YouViewModel,
    private val repoAdd: State<RepoAddUi>,
    private val removingRepo: MutableState<PluginRepo?>,
    private val consenting: MutableState<Pair<PluginRepo, String?>?>,
    private val enableAllAfterConsent: MutableState<List<String>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only the repo count is read from State here; the two plugin counts are plain values
        // fixed when this item is constructed.
        val summary = YouLogic.reposSummary(repos.value.size, pluginCount, enabledPlugins)
        // This "repos" key must match the one toggled below.
        val open = sections.isOpen("repos")
        SettingsSection(
            title = "Repositories",
            summary = summary,
            expanded = open,
            onToggle = { sections.toggle("repos") },
            // Called, not passed: see the note on the item calls in YouScreen.
            headerExtra = { RepositoriesBadge(settings)() },
        ) {
            RepositoriesSectionContent(
                vm = vm,
                repos = repos,
                settings = settings,
                repoAdd = repoAdd,
                removingRepo = removingRepo,
                consenting = consenting,
                enableAllAfterConsent = enableAllAfterConsent,
            )(this)
        }
    }
}
