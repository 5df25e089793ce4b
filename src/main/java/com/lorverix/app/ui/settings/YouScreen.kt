/*
 * Builds the You tab as a LazyColumn of collapsible sections backed by YouViewModel. Which
 * sections are open is read from SharedPreferences once and written back on every toggle. Sections
 * don't open dialogs themselves. They set MutableState holders created here, and the dialogs after
 * the list read those holders, run the matching view model call on confirm and clear the holder. A
 * link from the container's pendingLink is routed into the add-source preview, and view model
 * messages appear as toasts.
 */
package com.lorverix.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorverix.app.data.repo.PluginRepo
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.plugins.PluginPermissions
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.common.ScreenTitle
import com.lorverix.app.ui.common.containerViewModel
import com.lorverix.app.ui.nav.DockClearance
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.topBarInset
import com.lorverix.app.ui.theme.InkSurface
import com.lorverix.app.ui.theme.Paper
import com.lorverix.app.ui.theme.PaperMuted
import com.lorverix.app.ui.theme.Vermilion

/** Where the open sections are kept, so the tab reopens as it was left. */
private const val PREFS = "lorverix_you"
/**
 * The stored value is whatever YouLogic.encodeOpen produces, and it is read back with decodeOpen.
 * A missing key reaches decodeOpen as null.
 */
private const val KEY_OPEN = "open_sections"

/** The You tab: account, sources, look, layout, playback, content, plugins, data, about. */
@Composable
fun YouScreen(navigator: Navigator) {
    val container = LocalContainer.current
    val context = LocalContext.current
    val vm = containerViewModel { YouViewModel(it) }
    // remember keeps the preferences from being re-read on recomposition. Each change
    // ExpandedSections reports is saved with apply(), which writes in the background.
    val sections = remember {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        ExpandedSections(YouLogic.decodeOpen(prefs.getString(KEY_OPEN, null))) {
            prefs.edit().putString(KEY_OPEN, YouLogic.encodeOpen(it)).apply()
        }
    }

    // Most flows are kept as State objects, not delegated values, so they can be handed whole to
    // the sections, which read .value there. stats and message are read directly in this function,
    // so they use by.
    val settings = vm.settings.collectAsStateWithLifecycle()
    val sources = vm.sources.collectAsStateWithLifecycle()
    val account = vm.account.collectAsStateWithLifecycle()
    val repos = vm.repos.collectAsStateWithLifecycle()
    val layoutRows = vm.layoutRows.collectAsStateWithLifecycle()
    val stats by vm.stats.collectAsStateWithLifecycle()
    val updateState = vm.updateState.collectAsStateWithLifecycle()
    val add = vm.add.collectAsStateWithLifecycle()
    val form = vm.form.collectAsStateWithLifecycle()
    val repoAdd = vm.repoAdd.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()

    // Asked for by the sections, answered by the dialogs below.
    val removing = remember { mutableStateOf<Source?>(null) }
    // A PluginRepo here opens the repository removal dialog, and null closes it.
    val removingRepo = remember { mutableStateOf<PluginRepo?>(null) }
    // The plugin id is null when consent is asked for the whole repository, not for one plugin.
    val consenting = remember { mutableStateOf<Pair<PluginRepo, String?>?>(null) }
    // This holds the plugin ids to consent to in one go. It is cleared whenever the consent dialog
    // is dismissed.
    val enableAllAfterConsent = remember { mutableStateOf<List<String>>(emptyList()) }
    val confirmReset = remember { mutableStateOf(false) }

    // An opened or copied source link lands here: it fills the add field and is previewed, then
    // cleared so it is handled once.
    val pendingLink by container.pendingLink.collectAsStateWithLifecycle()
    // The effect restarts whenever pendingLink changes, including when it is set to null at the
    // end. That run returns at once.
    LaunchedEffect(pendingLink) {
        val link = pendingLink ?: return@LaunchedEffect
        // The section is toggled only when closed, because toggling an open one would close it.
        if (!sections.isOpen("sources")) sections.toggle("sources")
        // previewSource takes no argument, so the link has to go in through setAddInput first.
        vm.setAddInput(link)
        vm.previewSource()
        container.pendingLink.value = null
    }

    // Keyed on the text; clearMessage() resets it, so the same text posted again shows again.
    LaunchedEffect(message) {
        message?.let {
            // A short toast, shown with the screen's context.
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.clearMessage()
        }
    }

    // Plugins from every repository are flattened into one list so the repositories header can
    // show the total and the enabled count.
    val plugins = repos.value.flatMap { it.plugins }
    // The padding keeps the first and last items clear of the top bar and the bottom dock.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = topBarInset(), bottom = DockClearance),
    ) {
        item { ScreenTitle("You") }
        // What the user has watched, once there is anything to count.
        if (!stats.isEmpty) item(key = "stats") {
            Text(
                YouLogic.statsSummary(stats),
                Modifier.padding(horizontal = 20.dp), color = PaperMuted, style = MaterialTheme.typography.bodyMedium,
            )
        }
        // with() brings the section object into scope so that its Content() runs inside this item.
        item(key = "account") { with(AccountSection(sections, account, vm, form)) { Content() } }
        // The removing holder passes in here, and the remove dialog below reads it.
        item(key = "sources") { SourcesItem(sections, sources, vm, navigator, context, add, removing)(this) }
        item(key = "appearance") { AppearanceItem(sections, settings, vm)(this) }
        item(key = "layout") { LayoutItem(sections, layoutRows, vm, settings)(this) }
        item(key = "playback") { PlaybackItem(sections, settings, vm)(this) }
        // The item classes are called, not passed as lambdas: the Compose compiler gives classes
        // that implement a composable function type a broken generic bridge, so a call through
        // the function type fails (AbstractMethodError).
        item(key = "content") { ContentSectionItem(sections, settings, vm)(this) }
        // Besides the counts, this section gets the three holders behind the repository removal
        // and consent dialogs.
        item(key = "repos") {
            RepositoriesSectionItem(
                plugins.size, plugins.count { it.enabled }, sections, repos, settings, vm, repoAdd,
                removingRepo, consenting, enableAllAfterConsent,
            )(this)
        }
        item(key = "integrations") {
            // The summary depends only on whether a metadata API key is set.
            SettingsSection(
                "Integrations",
                YouLogic.integrationsSummary(settings.value.metadataApiKey.isNotBlank()),
                sections.isOpen("integrations"),
                { sections.toggle("integrations") },
            ) {
                IntegrationsSectionContent(vm, settings)(this)
            }
        }
        item(key = "data") {
            SettingsSection(
                "Data",
                "Export, cache, watch history, reset",
                sections.isOpen("data"),
                { sections.toggle("data") },
            ) {
                // Watch history opens through the navigator, not from inside DataSettings.
                DataSettings(onWatchHistory = navigator::openHistory)
            }
        }
        // The About section sets confirmReset to open the reset dialog below.
        item(key = "about") { with(AboutSection(vm, sections, settings, updateState, confirmReset)) { Content() } }
    }

    // ConfirmDialog calls onDismiss right after onConfirm, so confirming both removes the source
    // and clears the holder that keeps the dialog open.
    removing.value?.let { source ->
        ConfirmDialog(
            "Remove ${source.displayName}?",
            "Its catalogs leave Today and Browse. You can add it again with its link.",
            "Remove",
            onConfirm = { vm.removeSource(source) },
            onDismiss = { removing.value = null },
        )
    }
    removingRepo.value?.let { repo ->
        ConfirmDialog(
            "Remove ${repo.name}?",
            "Its plugins are removed with it.",
            "Remove",
            onConfirm = { vm.removeRepo(repo) },
            onDismiss = { removingRepo.value = null },
        )
    }
    // Dismissing clears both the request and the list of ids waiting on consent, so a later dialog
    // doesn't inherit old ids.
    consenting.value?.let { (repo, pluginId) ->
        ConsentDialog(repo, pluginId, vm, enableAllAfterConsent, onDismiss = {
            consenting.value = null
            enableAllAfterConsent.value = emptyList()
        })
    }
    // Confirming calls resetSettings, and the dialog then closes through onDismiss.
    if (confirmReset.value) {
        ConfirmDialog(
            "Reset all settings?",
            "Every setting goes back to its default. Sources, shelf and progress stay.",
            "Reset",
            onConfirm = vm::resetSettings,
            onDismiss = { confirmReset.value = false },
        )
    }
}

/** Plugins run code from the repository on this device, so turning one on needs consent first. */
@Composable
private fun ConsentDialog(
    repo: PluginRepo,
    pluginId: String?,
    vm: YouViewModel,
    enableAllAfterConsent: MutableState<List<String>>,
    onDismiss: () -> Unit,
) {
    // Each entry of PluginPermissions.always becomes its own bullet line. Entries "a" and "b" add
    // "\n• a\n• b" after the colon.
    ConfirmDialog(
        "Allow plugins from ${repo.name}?",
        "Its plugins are scripts from ${repo.manifestUrl} that run on this device to look for streams. " +
            "Allow only repositories you trust.\n\nEvery plugin, whatever it asks for:" +
            PluginPermissions.always.joinToString("") { "\n• $it" },
        "Allow",
        onConfirm = {
            val ids = enableAllAfterConsent.value
            // consent() records consent and then enables, in one coroutine; a separate enable
            // call could run before the consent is stored and be refused.
            when {
                // A single plugin id takes precedence over any list of ids.
                pluginId != null -> vm.consent(repo, pluginId)
                // With no plugin id and no list, consent is given for the repository as a whole,
                // with a null id.
                ids.isEmpty() -> vm.consent(repo, null)
                else -> ids.forEach { vm.consent(repo, it) }
            }
        },
        onDismiss = onDismiss,
    )
}

/**
 * All of this screen's confirmations go through this dialog. Cancel and a tap outside only
 * dismiss, and the confirm button also confirms.
 */
@Composable
private fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            InkTextButton(confirm, {
                // onConfirm runs before onDismiss, so the action still reads the holder's value
                // before the holder is cleared.
                onConfirm()
                onDismiss()
            }, color = Vermilion)
        },
        dismissButton = { InkTextButton("Cancel", onDismiss, color = PaperMuted) },
        containerColor = InkSurface,
        titleContentColor = Paper,
        textContentColor = PaperMuted,
    )
}
