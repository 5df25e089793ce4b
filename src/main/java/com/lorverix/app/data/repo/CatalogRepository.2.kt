package com.lorverix.app.data.repo

import com.lorverix.app.data.remote.AddonClient
import com.lorverix.app.data.remote.AddonFailure
import com.lorverix.app.data.remote.toUserMessage
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.ManifestCatalog
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.isAdult
import com.lorverix.app.domain.model.requiredExtraDefaults
import com.lorverix.app.domain.model.supportsGenre
import com.lorverix.app.domain.model.supportsSearch
import com.lorverix.app.domain.model.supportsSkip
import com.lorverix.app.domain.model.usableCatalogs
import java.util.Collections
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.launch

/**
 * Builds the catalog lists for Home, Browse and search, and loads catalog pages.
 */
class CatalogRepository(
    private val sources: SourceProvider,
    private val client: AddonClient,
    private val settings: Flow<AppSettings>,
    private val snapshots: RowSnapshots? = null,
) {
    /** Keys of Home rows that were asked to be retried. */
    private val retryRequests = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** Titles seen in loaded rows; the oldest are dropped beyond 600. */
    private val seenTitles: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    private val _titleVersion = MutableStateFlow(0)
    val titleVersion: StateFlow<Int> = _titleVersion.asStateFlow()

    fun knownTitles(): List<String> = synchronized(seenTitles) { seenTitles.toList() }

    private fun noteTitles(metas: List<MetaPreview>) {
        synchronized(seenTitles) {
            metas.forEach { if (it.name.isNotBlank()) seenTitles.add(it.name) }
            // LinkedHashSet keeps insertion order, so first() is always the oldest name; re-adding
            // a name already present does not move it, so it can still be dropped as oldest.
            while (seenTitles.size > 600) seenTitles.remove(seenTitles.first())
        }
        // Bumped on every call, even when no new name was added, so observers re-read
        // knownTitles() after each loaded page.
        _titleVersion.value = _titleVersion.value + 1
    }

    /** Every browsable catalog, minus the hidden ones, used by Browse to pick one to open. */
    private fun browseFlow(): Flow<List<CatalogEntry>> =
        combine(
            sources.getEnabledSources(),
            sources.catalogPrefs,
            settings.distinctUntilChanged { a, b -> a.hideAdultCatalogs == b.hideAdultCatalogs },
        ) { enabled, prefs, s ->
            catalogEntries(enabled, prefs.disabledCatalogIds, s.hideAdultCatalogs, true)
        }.distinctUntilChanged()

    /**
     * All browsable catalogs of the enabled sources. Emits again when the enabled sources,
     * the "hide adult" setting or the home order change.
     */
    fun allHomeEntries(): Flow<List<CatalogEntry>> = combine(
        sources.getEnabledSources(),
        settings.distinctUntilChanged { a, b -> a.hideAdultCatalogs == b.hideAdultCatalogs && a.homeOrder == b.homeOrder },
    ) { enabled, s ->
        catalogEntries(enabled, emptyList(), s.hideAdultCatalogs, false)
    }.distinctUntilChanged()

    /**
     * The catalogs shown on Home, sorted by the user's home order; entries not in that
     * order keep their place after the ordered ones. Drives [homeRows].
     */
    fun homeEntries(): Flow<List<CatalogEntry>> = combine(
        allHomeEntries(),
        settings.map { it.homeOrder }.distinctUntilChanged(),
    ) { entries, homeOrder ->
        val order = homeOrder
        if (order.isEmpty()) entries
        else {
            val index = order.withIndex().associate { (i, k) -> k to i }
            // sortedBy is stable and unknown keys get Int.MAX_VALUE, so with order [b, a] the
            // entries [a, c, b] become [b, a, c].
            entries.sortedBy { index[it.key] ?: Int.MAX_VALUE }   // stable: unordered keep add-on order
        }
    }.distinctUntilChanged()

    fun browseEntries(): Flow<List<CatalogEntry>> = browseFlow()

    /** One catalog by its stable identity, resolved against all (unfiltered) catalogs. */
    suspend fun entryByKey(key: String): CatalogEntry? {
        val enabled = sources.getEnabledSources().first()
        // Hidden and adult catalogs are included so a key saved earlier still resolves.
        return catalogEntries(enabled, emptyList(), false, false).firstOrNull { it.key == key }
    }

    /** Every catalog that supports `search`, optionally filtered by content type. */
    suspend fun searchEntries(type: String? = null): List<CatalogEntry> {
        val hideAdult = settings.first().hideAdultCatalogs
        val enabled = sources.getEnabledSources().first()
        return enabled.flatMap { source ->
            if (hideAdult && isAdult(source.manifest)) emptyList()
            else source.manifest.usableCatalogs
                .filter { it.supportsSearch && it.requiredExtraDefaults(setOf("search")) != null }
                .map { CatalogEntry(source, it) }
        }.filter { type == null || it.catalog.type.equals(type, ignoreCase = true) }
    }

    /**
     * Per-item rows for Home, one entry per catalog in [homeEntries] order. Emits all rows
     * first, then again whenever a row finishes a fetch. A new value on [refresh] reloads
     * every row, bypassing the HTTP cache; [retryRow] retries one failed row.
     */
    fun homeRows(refresh: Flow<Int> = emptyFlow()): Flow<List<HomeRow>> = channelFlow {
        val rows = LinkedHashMap<String, HomeRow>()
        val mutex = Mutex()
        var order: List<String> = emptyList()
        // Starting below any real value makes the first refresh value (0) count as changed;
        // because that value is 0, the first load still uses the HTTP cache.
        var forced = Int.MIN_VALUE

        // Sends the rows in the current order, skipping keys without a row.
        suspend fun publish() {
            send(order.mapNotNull { rows[it] })
        }

        // Only failed rows are retried; keys that aren't on Home are ignored.
        launch {
            retryRequests.collect { key ->
                mutex.lock()
                // The row is marked Loading under the lock, but the fetch runs after unlock so
                // other rows can publish meanwhile.
                val entry = try {
                    rows[key]?.takeIf { it.state is RowState.Failed }?.let { row ->
                        rows[key] = row.copy(state = RowState.Loading)
                        publish()
                        row.entry
                    }
                } finally { mutex.unlock() }
                if (entry != null) {
                    val state = fetchRow(entry, false)
                    mutex.lock()
                    try {
                        // The row may have been removed while retrying; only a row still present
                        // takes the new state.
                        rows[key]?.let { rows[key] = it.copy(state = state) }
                        publish()
                    } finally { mutex.unlock() }
                }
            }
        }

        // onStart(0) lets combine emit before any refresh arrives; distinctUntilChanged keeps a
        // repeated refresh value from reloading every row.
        homeEntries().combine(refresh.onStart { emit(0) }.distinctUntilChanged()) { entries, f -> entries to f }
            .collectLatest { (entries, f) ->
                val forcedChanged = f != forced
                forced = f
                mutex.lock()
                try {
                    // Rows already on Home keep their state unless a reload was asked for.
                    val previous = if (forcedChanged) emptyMap() else rows.toMap()
                    val nextOrder = entries.map { it.key }
                    rows.clear()
                    entries.forEach { entry ->
                        rows[entry.key] = previous[entry.key] ?: HomeRow(entry, null, RowState.Loading)
                    }
                    order = nextOrder
                    publish()

                    // Rows kept as Loaded are not fetched again; the launched fetches wait on the
                    // mutex held here until this pass has published.
                    rows.forEach { (key, row) ->
                        if (row.state !is RowState.Loaded) launch {
                            // The HTTP cache is bypassed only when the refresh value changed and
                            // is not the initial 0.
                            val state = fetchRow(row.entry, forcedChanged && f != 0)
                            mutex.lock()
                            try {
                                // The key may have left Home while fetching; its result is then
                                // discarded rather than re-added.
                                rows[key]?.let { rows[key] = it.copy(state = state) }
                                publish()
                            } finally { mutex.unlock() }
                        }
                    }
                } finally {
                    mutex.unlock()
                }
            }
    }.conflate()

    /** Asks [homeRows] to retry one failed row. */
    fun retryRow(key: String) { retryRequests.tryEmit(key) }

    private suspend fun fetchRow(entry: CatalogEntry, force: Boolean): RowState {
        val perRow = settings.first().rowItemCount.count
        val extras = entry.catalog.requiredExtraDefaults()
            ?: return RowState.Failed("This catalog needs input")
        val page = client.catalog(entry.source.baseUrl, entry.catalog.type, entry.catalog.id, extras, force)
            .getOrElse { return RowState.Failed(it.toUserMessage(), (it as? AddonFailure)?.kind) }
        noteTitles(page.metas)
        // Titles are noted from the whole page; the row keeps the first perRow items after
        // duplicate ids are removed.
        val items = page.metas.distinctBy { it.id }.take(perRow)
        // Only successful loads are stored as snapshots.
        snapshots?.put(entry.key, items)
        return RowState.Loaded(items)
    }

    // ---- Paging & genres ----

    /**
     * Extras for a catalog query: the catalog's defaults, a chosen [genre] (only valid for
     * catalogs that declare it), a [skip] offset, and any [more] extras (e.g. search query).
     */
    fun buildExtras(
        catalog: ManifestCatalog,
        genre: String? = null,
        skip: Int = 0,
        more: Map<String, String> = emptyMap(),
    ): Map<String, String> = buildMap {
        // Later puts win: more overrides the defaults, then genre and skip override any same keys
        // in more.
        putAll(catalog.requiredExtraDefaults() ?: emptyMap())
        putAll(more)
        if (genre != null && catalog.supportsGenre) put("genre", genre)
        // A skip of 0 is never sent, so the first page is requested without it.
        if (skip > 0 && catalog.supportsSkip) put("skip", skip.toString())
    }

    /** One page of a catalog (empty when the catalog can't page past its first page). */
    suspend fun loadPage(
        entry: CatalogEntry,
        genre: String? = null,
        skip: Int = 0,
        more: Map<String, String> = emptyMap(),
        force: Boolean = false,
    ): Result<List<MetaPreview>> {
        // Returns an empty page rather than repeating the first page when the catalog ignores
        // skip.
        if (skip > 0 && !entry.catalog.supportsSkip) return Result.success(emptyList())
        return client.catalog(entry.source.baseUrl, entry.catalog.type, entry.catalog.id,
            buildExtras(entry.catalog, genre, skip, more), force).map { it.metas }
    }

    /** A paged, appendable view of one catalog's full feed. */
    fun pager(
        entry: CatalogEntry,
        genre: String? = null,
        more: Map<String, String> = emptyMap(),
        force: Boolean = false,
    ): CatalogPager = CatalogPager(entry.catalog.supportsSkip) { skip ->
        loadPage(entry, genre, skip, more, force)
    }

    /**
     * Searches every search-capable catalog (optionally of one [type]) for [query] and
     * emits the results gathered so far each time a catalog answers.
     */
    fun search(query: String, type: String? = null, force: Boolean = false): Flow<SearchResults> = channelFlow {
        val entries = searchEntries(type)
        val mutex = Mutex()
        val hits = LinkedHashMap<String, List<MetaPreview>>()
        var pending = entries.size
        // Sent before any request, so callers know how many catalogs are pending; with no catalogs
        // this is the only emission, with pending 0.
        send(SearchResults(hits.toMap(), pending))
        entries.forEach { entry ->
            launch {
                val extras = buildExtras(entry.catalog, more = mapOf("search" to query))
                val metas = client.catalog(entry.source.baseUrl, entry.catalog.type, entry.catalog.id, extras, force)
                    .getOrNull()?.metas.orEmpty()
                mutex.lock()
                try {
                    hits[entry.key] = metas
                    // pending and hits change only under the mutex, so each sent snapshot is
                    // consistent.
                    pending--
                    send(SearchResults(hits.toMap(), pending))
                } finally { mutex.unlock() }
            }
        }
    }.conflate()
}
