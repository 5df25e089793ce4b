/*
 * Exposes one source's state and actions to the UI. The source, catalog prefs and hidden-catalog
 * map are container flows turned into StateFlows that start on first collection. Each action
 * launches in viewModelScope: today-visibility writes notify sync, enabling schedules a sync,
 * refresh publishes a message, and the tester run is guarded by the testing flag.
 */
package com.lorverix.app.ui.sources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.app.AppContainer
import com.lorverix.app.data.repo.SourceTester
import com.lorverix.app.data.repo.TestStep
import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.CatalogPref
import com.lorverix.app.domain.model.ManifestCatalog
import com.lorverix.app.domain.model.Source
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Catalog curation for one source. The "Shows on Today" checkbox writes the hidden-catalog map
 * in the settings, and the "Offered in Browse" checkbox writes the source's catalog browse flag.
 */
class SourceDetailViewModel(private val c: AppContainer, val id: Long) : ViewModel() {

    /**
     * Stays null until the list arrives and whenever no source carries this id.
     */
    val source = c.sources.sources
        .map { list -> list.firstOrNull { it.id == id } }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    val prefs = c.sources.catalogPrefs
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val hidden = c.settings.settings
        .map { it.hiddenCatalogs }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyMap())

    fun setTodayVisible(entry: CatalogEntry, visible: Boolean) {
        viewModelScope.launch {
            c.settings.updateSynced("hiddenCatalogs") {
                // The map stores the hidden flag, so visible=true writes false instead of removing
                // the key; adding an existing key replaces its value.
                it.copy(hiddenCatalogs = it.hiddenCatalogs + (entry.webKey to !visible))
            }
            // Runs only after the settings write has finished.
            c.sync.settingsChanged()
        }
    }

    fun setBrowse(s: Source, cat: ManifestCatalog, on: Boolean) {
        viewModelScope.launch { c.sources.setCatalogBrowse(s.id, cat.type, cat.id, on) }
    }

    fun setEnabled(s: Source, on: Boolean) {
        // The sync request follows the enabled-flag write in the same coroutine.
        viewModelScope.launch { c.sources.setEnabled(s.id, on); c.sync.syncSoon(1000L) }
    }

    val message = MutableStateFlow<String?>(null)
    fun refresh(s: Source) {
        viewModelScope.launch {
            // The failure text falls back to a generic phrase when the exception has no message.
            c.sources.refreshManifest(s.id).fold(
                onSuccess = { message.value = "${s.displayName} refreshed." },
                onFailure = { message.value = "${s.displayName}: ${it.message ?: "could not refresh"}" },
            )
        }
    }
    /**
     * StateFlow drops equal values, so resetting to null lets an identical later message emit
     * again.
     */
    fun clearMessage() { message.value = null }
    /** Runs the source tester on this add-on and publishes the resulting steps. */
    val testing = MutableStateFlow(false)
    val testSteps = MutableStateFlow<List<TestStep>?>(null)
    fun runTest(s: Source) {
        // testing is set before launching, so repeated calls during a run return here.
        if (testing.value) return
        // Clearing the steps keeps observers from showing the previous run's results.
        testing.value = true; testSteps.value = null
        viewModelScope.launch {
            testSteps.value = SourceTester(c.addonClient).run(s)
            testing.value = false
        }
    }
}
