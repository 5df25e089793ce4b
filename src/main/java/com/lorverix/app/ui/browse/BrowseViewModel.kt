/*
 * Holds the state of a screen that browses one catalog. The init block looks up the catalog entry,
 * keeps the initial genre only when that catalog supports genres, then starts a pager. A genre
 * change, an extra-filter change or a refresh cancels the running jobs, asks for a pager for the
 * current filters and loads its first page. Pager state is mirrored into ui, while saved keys and
 * the hide-watched setting are separate flows read from the library and settings.
 */
package com.lorverix.app.ui.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.app.AppContainer
import com.lorverix.app.data.repo.CatalogPager
import com.lorverix.app.data.repo.PagerState
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.supportsGenre
import com.lorverix.app.ui.common.TitleActions
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Browses a single catalog with genre and extra filters.
 * Drives a restartable [CatalogPager] and mirrors its state into the UI state.
 */
class BrowseViewModel(
    private val c: AppContainer,
    private val key: String,
    private val initialGenre: String? = null,
) : ViewModel() {

    private val _ui = MutableStateFlow(BrowseUi())
    val ui: StateFlow<BrowseUi> = _ui.asStateFlow()

    private var pager: CatalogPager? = null
    private var collectJob: Job? = null
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            val entry = c.catalogs.entryByKey(key)
            // The initial genre only applies when the catalog supports genre filtering.
            val genre = initialGenre?.takeIf { entry?.catalog?.supportsGenre == true }
            _ui.value = BrowseUi(true, entry, genre)
            // With no matching entry no pager is ever created, so loadMore, retry and refresh all
            // return early.
            if (entry != null) restart()
        }
    }

    private fun restart(force: Boolean = false) {
        val entry = _ui.value.entry ?: return
        // Cancelling both jobs first stops the old pager's emissions and loads from overwriting
        // the new pager's state.
        collectJob?.cancel(); loadJob?.cancel()
        val p = c.catalogs.pager(entry, _ui.value.genre, _ui.value.more, force)
        pager = p
        // Resetting to an empty PagerState clears the old pages before the new pager first emits.
        _ui.update { it.copy(pager = PagerState()) }
        collectJob = viewModelScope.launch { p.state.collect { s -> _ui.update { it.copy(pager = s) } } }
        loadMore()
    }

    fun loadMore() {
        val p = pager ?: return
        val state = p.state.value
        // This guard blocks a second concurrent page request and any request past the last page.
        if (state.loading || state.endReached) return
        loadJob = viewModelScope.launch { p.loadNext() }
    }

    fun retry() = loadMore()
    fun refresh() = restart(true)

    fun selectGenre(genre: String?) {
        // Reselecting the current genre returns early, so the pager is not restarted.
        if (genre == _ui.value.genre) return
        _ui.update { it.copy(genre = genre) }
        restart()
    }

    fun selectExtra(name: String, value: String) {
        if (_ui.value.more[name] == value) return
        // Adding the pair replaces any earlier value for that name, e.g. {sort=a} plus (sort to b)
        // gives {sort=b}.
        _ui.update { it.copy(more = it.more + (name to value)) }
        restart()
    }

    val actions = TitleActions(c, viewModelScope)
    val hideWatched: StateFlow<Boolean> = c.settings.settings
        .map { it.hideWatchedInBrowse }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Keys of saved library items, formatted as "type|id".
    val savedKeys: StateFlow<Set<String>> = run {
        val items = c.library.observeAll()
        val keys = MutableStateFlow<Set<String>>(emptySet())
        viewModelScope.launch {
            items.collect { libs ->
                keys.value = libs.map { "${it.type}|${it.id}" }.toSet()
            }
        }
        keys.asStateFlow()
    }

    fun toggleSave(preview: MetaPreview) {
        // A blank preview type falls back to the catalog's type, so the key matches the "type|id"
        // format of savedKeys.
        val type = preview.type.ifBlank { _ui.value.entry?.catalog?.type.orEmpty() }
        viewModelScope.launch {
            // This reads the current snapshot, so a toggle made before the library flow first
            // emits sees an empty set and adds.
            if ("$type|${preview.id}" in savedKeys.value) c.library.remove(type, preview.id)
            else c.library.add(preview, type)
        }
    }
    fun setHideWatched(on: Boolean) {
        viewModelScope.launch { c.settings.update { it.copy(hideWatchedInBrowse = on) } }
    }
    fun toggleWatched(preview: MetaPreview) {
        // Unlike toggleSave, this always uses the catalog's type, never the preview's.
        val type = _ui.value.entry?.catalog?.type.orEmpty()
        actions.toggleWatched(preview, type)
    }
}
