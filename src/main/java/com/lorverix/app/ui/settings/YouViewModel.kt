/*
 * Backs the You tab by turning the app container's services into screen state and user actions.
 * Read-only views come from container flows shared via stateIn, while three mutable form states
 * (add source, account, repo add) each follow the same steps: guard on busy, set busy, launch,
 * then fold the Result into the form or a message. Settings that cross devices go through synced,
 * which stamps keys and then notifies sync. Source changes instead ask sync to run after 1000 ms.
 * The single message slot holds the latest user-facing text until clearMessage empties it.
 */
package com.lorverix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.app.AppContainer
import com.lorverix.app.data.remote.toUserMessage
import com.lorverix.app.data.repo.PluginRepo
import com.lorverix.app.data.repo.PluginTestResult
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.data.sync.AccountState
import com.lorverix.app.data.update.UpdateState
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.ViewingStats
import com.lorverix.app.domain.ViewingStatsLogic
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.plugins.PluginInfo
import com.lorverix.app.domain.sync.SettingsSyncLogic
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Everything behind the You tab, in one place. */
class YouViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Keeps each upstream collection alive for 5000 ms after the last collector leaves, so a brief
     * unsubscribe such as a configuration change does not restart it.
     */
    private val whileSubscribed = SharingStarted.WhileSubscribed(5000)

    /**
     * Until the first emission, or while nothing collects, settings.value holds AppSettings()
     * defaults; previewSource reads allowInsecureHttp from this value.
     */
    val settings: StateFlow<AppSettings> = container.settings.settings
        .stateIn(viewModelScope, whileSubscribed, AppSettings())
    val sources: StateFlow<List<Source>> = container.sources.sources
        .stateIn(viewModelScope, whileSubscribed, emptyList())
    /**
     * Already a StateFlow, so it is exposed directly without stateIn.
     */
    val account: StateFlow<AccountState> = container.sync.state
    val repos: StateFlow<List<PluginRepo>> = container.plugins.repos
        .stateIn(viewModelScope, whileSubscribed, emptyList())

    /**
     * The clock is read only when progress emits, so the computed stats stay tied to the time of
     * the last emission.
     */
    val stats: StateFlow<ViewingStats> = container.progress.observeAll()
        .map { ViewingStatsLogic.compute(it, System.currentTimeMillis()) }
        .stateIn(viewModelScope, whileSubscribed, ViewingStats())

    // Add-source flow: input -> preview -> confirm.
    val add = MutableStateFlow(AddSourceUi())
    // Account flow.
    val form = MutableStateFlow(AccountFormUi())
    // Repo flow.
    val repoAdd = MutableStateFlow(RepoAddUi())

    /**
     * One slot only: a newer message overwrites an unread older one, and it stays until
     * clearMessage sets it back to null.
     */
    val message = MutableStateFlow<String?>(null)

    /** Per-catalog on/off rows for the home screen. */
    val layoutRows: StateFlow<List<LayoutRow>> =
        combine(container.catalogs.allHomeEntries(), settings) { entries, s ->
            entries.map { LayoutRow(it.webKey, it.title, it.source.displayName, s.hiddenCatalogs[it.webKey] == true) }
        }.stateIn(viewModelScope, whileSubscribed, emptyList())

    /**
     * Keyed "repoId/pluginId". A null value means a test is running, a result means it finished,
     * and a missing key means it was never tested.
     */
    val pluginTests = MutableStateFlow<Map<String, PluginTestResult?>>(emptyMap())

    fun testPlugin(repoId: Long, plugin: PluginInfo) {
        // One test per plugin at a time; a second tap while running does nothing.
        val key = "$repoId/${plugin.id}"
        // Both checks are needed because map[key] is also null for a missing key. For "3/x" absent
        // the test starts, and for "3/x" mapped to null it returns.
        if (key in pluginTests.value && pluginTests.value[key] == null) return
        pluginTests.update { it + (key to null) }
        viewModelScope.launch {
            // Any thrown exception becomes a failing PluginTestResult carrying the exception
            // message, or a fixed text when the message is null.
            val result = runCatching { container.pluginStreams.test(plugin) }
                .getOrElse { PluginTestResult(false, 0, it.message ?: "The test failed.", 0) }
            // Replacing the null with a result is what lets a later tap start a new test.
            pluginTests.update { it + (key to result) }
        }
    }

    /**
     * Read from pluginRunner on every access rather than observed as a flow.
     */
    val pluginsRunnable: Boolean get() = container.pluginRunner.runnable

    val updates = container.updates
    val updateState: StateFlow<UpdateState> = container.updates.state
    fun checkForUpdates() {
        container.updates.checkNow()
    }

    /**
     * A local-only write: unlike synced, it stamps no keys and does not notify sync.
     */
    fun update(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { container.settings.update(transform) }
    }

    /** Put every synced setting back to its default. */
    fun resetSettings() {
        viewModelScope.launch {
            container.settings.resetToDefaults()
            // Stamp every synced key so the reset values are the ones that sync.
            container.settings.updateSynced(*SettingsSyncLogic.KEYS.toTypedArray()) { it }
            // Runs after the stamping in the same coroutine, so sync sees the defaults as the
            // newest values.
            container.sync.settingsChanged()
            message.value = "Settings reset to defaults."
        }
    }

    /** A setting change that crosses devices: stamp it, then sync. */
    private fun synced(keys: Array<String>, transform: AppSettings.() -> AppSettings) {
        // The write and stamp finish before settingsChanged, so sync never runs ahead of the
        // stored change.
        viewModelScope.launch {
            container.settings.updateSynced(*keys, transform = transform)
            container.sync.settingsChanged()
        }
    }

    /**
     * Each setter stamps only its own key, so other synced settings keep their stamps.
     */
    fun setAccent(key: String) = synced(arrayOf("accent")) { copy(accent = key) }
    fun setFontScale(key: String) = synced(arrayOf("fontScale")) { copy(fontScale = key) }
    fun setHero(on: Boolean) = synced(arrayOf("hero")) { copy(heroEnabled = on) }

    /** Move a catalog row within the current home order. */
    fun moveCatalog(key: String, delta: Int) {
        // The order snapshot is taken at call time from the visible rows, which is empty if
        // layoutRows has not been collected yet.
        val current = layoutRows.value.map { it.key }
        synced(arrayOf("homeOrder")) { copy(homeOrder = Ux.moveKey(current, key, delta)) }
    }

    fun setCatalogsHidden(keys: Collection<String>, hidden: Boolean) {
        synced(arrayOf("hiddenCatalogs")) {
            // Entries are merged, and the listed keys overwrite existing ones. With {a:true}, keys
            // [a,b] and hidden false, the result is {a:false,b:false}.
            copy(hiddenCatalogs = hiddenCatalogs + keys.associateWith { hidden })
        }
    }

    fun setCatalogHidden(key: String, hidden: Boolean) = synced(arrayOf("hiddenCatalogs")) {
        copy(hiddenCatalogs = hiddenCatalogs + (key to hidden))
    }

    fun resetLayout() = synced(arrayOf("homeOrder", "hiddenCatalogs", "hero")) {
        // Hidden entries are kept but set to false rather than removed, and homeOrder is emptied,
        // all under one stamp of three keys.
        copy(homeOrder = emptyList(), hiddenCatalogs = hiddenCatalogs.mapValues { false }, heroEnabled = true)
    }

    // --- Sources ---------------------------------------------------------

    fun setAddInput(value: String) = add.update { it.copy(input = value, error = null) }

    /** Preview the source without installing it. */
    fun previewSource() {
        // Blank input or a request already in flight returns early, so repeated taps start only
        // one preview.
        val value = add.value.input.trim()
        if (value.isEmpty() || add.value.busy) return
        // Clears any earlier preview and risky confirmation, so a confirmation never carries over
        // to a new preview.
        add.update { it.copy(busy = true, error = null, preview = null, confirmRisky = false) }
        viewModelScope.launch {
            val result = container.sources.preview(value, settings.value.allowInsecureHttp)
            add.update {
                result.fold(
                    onSuccess = { preview -> it.copy(busy = false, preview = preview) },
                    onFailure = { error -> it.copy(busy = false, error = error.toUserMessage()) },
                )
            }
        }
    }

    fun setRiskyConfirmed(value: Boolean) = add.update { it.copy(confirmRisky = value) }

    /**
     * Leaves input and busy as they are.
     */
    fun cancelPreview() = add.update { it.copy(preview = null, error = null, confirmRisky = false) }

    fun install(replace: Boolean) {
        // Install needs a preview, and the risky confirmation is captured before the coroutine
        // starts.
        val preview = add.value.preview ?: return
        val confirmed = add.value.confirmRisky
        add.update { it.copy(busy = true) }
        viewModelScope.launch {
            val result = container.sources.install(preview, replace, confirmRisky = confirmed)
            result.fold(
                onSuccess = { source ->
                    add.value = AddSourceUi()
                    message.value = "Added ${source.displayName}."
                    container.sync.syncSoon(1000)
                },
                onFailure = { error ->
                    add.update { it.copy(busy = false, error = error.toUserMessage()) }
                },
            )
        }
    }

    fun setSourceEnabled(source: Source, enabled: Boolean) {
        viewModelScope.launch {
            container.sources.setEnabled(source.id, enabled)
            container.sync.syncSoon(1000)
        }
    }

    fun moveSource(source: Source, delta: Int) {
        // The target is index + delta. For example, the third source (index 2) with delta -1
        // targets 1, and the bounds are left to sources.move.
        val index = sources.value.indexOfFirst { it.id == source.id }
        if (index < 0) return
        viewModelScope.launch {
            container.sources.move(source.id, index + delta)
            container.sync.syncSoon(1000)
        }
    }

    fun removeSource(source: Source) {
        viewModelScope.launch {
            container.sources.remove(source.id)
            message.value = "Removed ${source.displayName}."
            container.sync.syncSoon(1000)
        }
    }

    fun refreshSource(source: Source) {
        viewModelScope.launch {
            // Unlike the other source actions, a refresh does not schedule a sync.
            container.sources.refreshManifest(source.id).fold(
                onSuccess = { message.value = "${source.displayName} refreshed." },
                onFailure = { message.value = "${source.displayName}: ${it.toUserMessage()}" },
            )
        }
    }

    // --- Account ---------------------------------------------------------

    fun setUsername(value: String) = form.update { it.copy(username = value, error = null) }
    fun setPassword(value: String) = form.update { it.copy(password = value, error = null) }

    fun submitAccount(create: Boolean) {
        val current = form.value
        // A submission in flight ignores further taps.
        if (current.busy) return
        // The username must not be blank, but a password made only of spaces passes this check.
        if (current.username.isBlank() || current.password.isEmpty()) {
            form.update { it.copy(error = "Enter a username and password.") }
            return
        }
        form.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // Uses the form values captured before launch, so edits made while busy are not sent.
            container.sync.signIn(current.username, current.password, create).fold(
                onSuccess = {
                    form.value = AccountFormUi()
                    message.value = if (create) "Account created. Syncing." else "Signed in. Syncing."
                },
                onFailure = { error ->
                    form.update { it.copy(busy = false, error = error.message) }
                },
            )
        }
    }

    fun signOut() {
        viewModelScope.launch {
            container.sync.signOut()
            message.value = "Signed out. Your data stays on this device."
        }
    }

    fun syncNow() {
        viewModelScope.launch { container.sync.syncNow() }
    }

    // --- Plugin repositories --------------------------------------------

    fun setRepoInput(value: String) = repoAdd.update { it.copy(input = value, error = null) }

    fun addRepo() {
        val value = repoAdd.value.input.trim()
        if (value.isEmpty() || repoAdd.value.busy) return
        repoAdd.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // On success the whole repo form is reset, and the message states that plugins start
            // off.
            container.plugins.add(value).fold(
                onSuccess = {
                    repoAdd.value = RepoAddUi()
                    message.value = "Repository added. Plugins stay off until you allow them " +
                        "and turn on Run plugins."
                },
                onFailure = { error ->
                    repoAdd.update { it.copy(busy = false, error = error.message ?: "Could not add this repository.") }
                },
            )
        }
    }

    fun refreshRepo(repo: PluginRepo) {
        viewModelScope.launch {
            container.plugins.refresh(repo.id).fold(
                onSuccess = { message.value = "${repo.name} updated." },
                onFailure = { message.value = "${repo.name}: ${it.message}" },
            )
        }
    }

    fun removeRepo(repo: PluginRepo) {
        viewModelScope.launch {
            container.plugins.remove(repo.id)
            message.value = "Removed ${repo.name}."
        }
    }

    /** Record consent for the repository, then optionally turn on one of its plugins. */
    fun consent(repo: PluginRepo, andEnable: String?) {
        viewModelScope.launch {
            // Consent is recorded before the optional enable, in order, within one coroutine.
            container.plugins.recordConsent(repo.id)
            if (andEnable != null) {
                container.plugins.setEnabled(repo.id, andEnable, true)
            }
        }
    }

    fun setPluginsEnabled(repoId: Long, pluginIds: List<String>, enabled: Boolean) {
        viewModelScope.launch {
            // Calls run one after another in list order, one setEnabled per plugin id.
            for (pluginId in pluginIds) container.plugins.setEnabled(repoId, pluginId, enabled)
        }
    }

    fun setPluginEnabled(repoId: Long, pluginId: String, enabled: Boolean) {
        viewModelScope.launch { container.plugins.setEnabled(repoId, pluginId, enabled) }
    }

    /**
     * Called by the UI once the current message has been shown, so the same text is not shown
     * again.
     */
    fun clearMessage() {
        message.value = null
    }
}
