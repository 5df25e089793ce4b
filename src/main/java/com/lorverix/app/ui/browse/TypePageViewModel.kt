/*
 * Shows a browse page limited to catalogs of a single content type, streaming each catalog's first
 * page into its own row. Catalog entries for the type feed a combined flow with the selected genre
 * and a refresh counter. Each change cancels the previous load and starts parallel loads whose
 * results are republished as a whole list in catalog order. A collector in init derives the
 * featured slider from the first row. Watched and saved toggles write through to the settings,
 * title-action and library stores, whose flows update the exposed state.
 */
package com.lorverix.app.ui.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.app.AppContainer
import com.lorverix.app.data.remote.toUserMessage
import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.data.repo.RowState
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.genreOptions
import com.lorverix.app.domain.model.supportsGenre
import com.lorverix.app.ui.common.TitleActions
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Per-type browser (Movies / Series / ...): only that type's catalogs. */
@OptIn(ExperimentalCoroutinesApi::class)
class TypePageViewModel(
    private val c: AppContainer,
    val type: String,
) : ViewModel() {

    /**
     * Starts with default settings until the store emits, so the UI never sees null.
     */
    val settings = c.settings.settings
        .stateIn(viewModelScope, SharingStarted.Lazily, AppSettings())
    /** Per-title watched toggles for the browse rows. */
    val actions = TitleActions(c, viewModelScope)
    val hideWatched = c.settings.settings
        .map { it.hideWatchedInBrowse }
        .stateIn(viewModelScope, SharingStarted.Lazily, false)

    /**
     * Only persists the flag; hideWatched picks up the change when the settings flow re-emits.
     */
    fun setHideWatched(on: Boolean) {
        viewModelScope.launch { c.settings.update { it.copy(hideWatchedInBrowse = on) } }
    }

    fun toggleWatched(m: MetaPreview, type: String) = actions.toggleWatched(m, type)

    /** null = sources not loaded yet; false = no enabled sources. */
    val hasSources = c.sources.sources
        .map { list -> list.any { it.enabled } }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /**
     * Stays null until the catalog list first arrives, which keeps rows from loading early. Type
     * matching ignores case, and only the first MAX_ROWS matches are kept.
     */
    private val entries: StateFlow<List<CatalogEntry>?> = c.catalogs.browseEntries()
        .map { list -> list.filter { it.catalog.type.equals(type, true) }.take(MAX_ROWS) }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /**
     * A null genre means the whole type is browsed unfiltered.
     */
    val genre = MutableStateFlow<String?>(null)
    /**
     * Only compared against zero: once refresh has been called, every later load bypasses the
     * cache, including loads triggered by a genre change.
     */
    private val refreshTick = MutableStateFlow(0)

    /**
     * Union of the options offered by genre-capable catalogs, deduplicated in first-seen order;
     * empty until entries load.
     */
    val genres = entries.map { list ->
        (list ?: emptyList()).filter { it.catalog.supportsGenre }.flatMap { it.catalog.genreOptions }.distinct()
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /** Parallel, streamed rows for this type. */
    val rows: StateFlow<List<HomeRow>?> =
        combine(entries.filterNotNull(), genre, refreshTick) { list, g, tick -> Triple(list, g, tick) }
            .flatMapLatest { (list, g, tick) ->
                channelFlow {
                    // With a genre chosen, catalogs that cannot filter by genre are dropped rather
                    // than shown unfiltered.
                    val rows = if (g != null) list.filter { it.catalog.supportsGenre } else list
                    val states = LinkedHashMap<String, HomeRow>()
                    rows.forEach { states[it.key] = HomeRow(it, RowState.Loading) }
                    val lock = Mutex()
                    // Emits in catalog order whatever order loads finish in; a row whose key is
                    // missing from states is skipped.
                    suspend fun publish() = send(rows.mapNotNull { states[it.key] })
                    // The first emission has every row in Loading, so placeholders appear before
                    // any network result.
                    lock.withLock { publish() }
                    // Keeps the channelFlow open until every row's load has finished.
                    coroutineScope {
                        rows.forEach { entry ->
                            launch {
                                val r = c.catalogs.loadPage(entry, g, force = tick > 0)
                                // A page with ids a, a, b becomes a, b; at most 30 distinct items
                                // are kept per row.
                                val rs = r.fold(
                                    onSuccess = { RowState.Loaded(it.distinctBy { m -> m.id }.take(30)) },
                                    onFailure = { RowState.Failed(it.toUserMessage()) },
                                )
                                // Loads finish concurrently, so the lock serialises map writes and
                                // sends, and each emitted list reflects a consistent map.
                                lock.withLock {
                                    states[entry.key] = HomeRow(entry, rs)
                                    publish()
                                }
                            }
                        }
                    }
                }
            }.conflate()
            .stateIn(viewModelScope, SharingStarted.Lazily, null)

    // Featured slider: tracks the first row while browsing the whole type,
    // frozen during genre filtering once it has items. Reset only when the
    // type itself has no rows at all.
    private val _hero = MutableStateFlow<List<MetaPreview>>(emptyList())
    val hero: StateFlow<List<MetaPreview>> = _hero
    /**
     * Catalog the current hero items came from; only changes together with _hero.
     */
    var heroEntry: CatalogEntry? = null
        private set

    init {
        // Only clear when there are zero catalogs for this type while browsing
        // the whole type; otherwise set the hero from the first row once it loads.
        viewModelScope.launch {
            rows.collect { latest ->
                if (genre.value != null && _hero.value.isNotEmpty()) return@collect
                if (latest != null && latest.isEmpty() && genre.value == null) {
                    _hero.value = emptyList()
                    heroEntry = null
                }
                if (latest != null) {
                    // Only the first row feeds the hero; while it is still loading or has failed,
                    // its item list is empty.
                    val first = latest.firstOrNull() ?: return@collect
                    val items = (first.state as? RowState.Loaded)?.items.orEmpty()
                    val picked = Ux.pickFeatured(items, 5)
                    // A pick with no items leaves the previous hero in place.
                    if (picked.isNotEmpty()) {
                        _hero.value = picked
                        heroEntry = first.entry
                    }
                }
            }
        }
    }

    fun selectGenre(g: String?) { genre.value = g }

    /** Re-fetches every row, bypassing the cache. */
    fun refresh() { refreshTick.value++ }

    fun toggleSave(preview: MetaPreview) {
        // A preview with a blank type is saved under this page's type.
        val rowType = preview.type.ifBlank { type }
        viewModelScope.launch {
            // The key is built the same way savedKeys builds it, as type|id.
            if ("$rowType|${preview.id}" in savedKeys.value) {
                c.library.remove(rowType, preview.id)
            } else {
                c.library.add(preview, rowType)
            }
        }
    }

    /**
     * Set of type|id keys for every library entry, used for saved badges and by toggleSave.
     */
    val savedKeys = c.library.observeAll()
        .map { it.map { e -> "${e.type}|${e.id}" }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptySet())

    private companion object {
        // Upper limit on how many catalogs of this type become rows.
        const val MAX_ROWS = 6
    }
}
