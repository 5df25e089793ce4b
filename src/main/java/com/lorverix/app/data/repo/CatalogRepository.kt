package com.lorverix.app.data.repo

import com.lorverix.app.data.remote.AddonClient
import com.lorverix.app.data.remote.AddonFailure
import com.lorverix.app.data.remote.toUserMessage
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.CatalogExtra
import com.lorverix.app.domain.model.CatalogPref
import com.lorverix.app.domain.model.ManifestCatalog
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.disabledCatalogPrefs
import com.lorverix.app.domain.model.isAdult
import com.lorverix.app.domain.model.isHomeEligible
import com.lorverix.app.domain.model.requiredExtraDefaults
import com.lorverix.app.domain.model.supportsGenre
import com.lorverix.app.domain.model.supportsSearch
import com.lorverix.app.domain.model.supportsSkip
import com.lorverix.app.domain.model.usableCatalogs
import java.util.Collections
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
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
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

fun catalogEntries(
    srcs: List<Source>,
    prefs: List<CatalogPref>,
    hideAdult: Boolean,
    browse: Boolean,
): List<CatalogEntry> {
    // Keyed by source, type and catalog id; with duplicate prefs the last one wins.
    val prefByCatalog = prefs.associateBy { Triple(it.sourceId, it.type, it.catalogId) }
    return buildList {
        srcs.forEach { s ->
            if (hideAdult && s.manifest.isAdult()) return@forEach
            s.manifest.usableCatalogs.forEach { catalogDefinition ->
                val defaultVisible = catalogDefinition.isHomeEligible()
                val visible = if (browse) {
                    (prefByCatalog[Triple(s.id, catalogDefinition.type, catalogDefinition.id)]?.showInBrowse ?: true) && defaultVisible
                } else defaultVisible
                if (visible) add(CatalogEntry(s, catalogDefinition))
            }
        }
    }
}

/**
 * Builds the catalog lists for Home, Browse and search, and loads catalog pages.
 */
class CatalogRepository(
    private val sources: SourceProvider,
    internal val client: AddonClient,
    private val settings: Flow<AppSettings>,
    internal val snapshots: RowSnapshots? = null,
) {
    /** Keys of Home rows that were asked to be retried. */
    internal val retryRequests = MutableSharedFlow<String>(extraBufferCapacity = 16)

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
            sources.enabledSources,
            sources.catalogPrefs,
            settings.distinctUntilChanged { a, b -> a.hideAdultCatalogs == b.hideAdultCatalogs },
        ) { enabled, prefs, s ->
            browseFlow(enabled, prefs.disabledCatalogPrefs, s)
        }.distinctUntilChanged()

    /**
     * All Home catalogs of the enabled sources in the user's home order, hidden ones included.
     * Emits again when the enabled sources, the "hide adult" setting or the home order change.
     */
    fun allHomeEntries(): Flow<List<CatalogEntry>> = combine(
        sources.enabledSources,
        settings.distinctUntilChanged { a, b -> a.hideAdultCatalogs == b.hideAdultCatalogs && a.homeOrder == b.homeOrder },
    ) { enabled, s ->
        allHomeEntries(enabled, s)
    }.distinctUntilChanged()

    /**
     * The catalogs shown on Home, sorted by the user's home order (entries not in that order keep
     * their place after the ordered ones), minus the hidden ones. Drives [homeRows].
     */
    fun homeEntries(): Flow<List<CatalogEntry>> = combine(
        allHomeEntries(),
        HiddenCatalogsFlow(settings).distinctUntilChanged(),
    ) { entries, hidden ->
        entries.visibleEntries(hidden)
    }.distinctUntilChanged()

    fun browseEntries(): Flow<List<CatalogEntry>> = browseFlow()

    /** One catalog by its stable identity, resolved against all (unfiltered) catalogs. */
    suspend fun entryByKey(key: String): CatalogEntry? {
        val enabled = sources.enabledSources.first()
        // Hidden and adult catalogs are included so a key saved earlier still resolves.
        return catalogEntries(enabled, emptyList(), false, false).firstOrNull { it.key == key }
    }

    /** Every catalog that supports `search`, optionally filtered by content type. */
    suspend fun searchEntries(type: String? = null): List<CatalogEntry> {
        val hideAdult = settings.first().hideAdultCatalogs
        val enabled = sources.enabledSources.first()
        return enabled.flatMap { source ->
            if (hideAdult && source.manifest.isAdult()) emptyList()
            else source.manifest.usableCatalogs
                .filter { it.supportsSearch && it.requiredExtraDefaults(setOf("search")) != null }
                .map { CatalogEntry(source, it) }
        }.filter { type == null || it.catalog.type.equals(type, ignoreCase = true) }
    }

    /**
     * Per-item rows for Home, one entry per catalog in [homeEntries] order. Emits all rows
     * first (seeded from disk snapshots when there are any), then again whenever a row finishes a
     * fetch. A new value on [refresh] reloads every row, bypassing the HTTP cache; [retryRow]
     * reloads one row.
     */
    fun homeRows(refresh: Flow<Int> = emptyFlow()): Flow<List<HomeRow>> = channelFlow {
        val rows = LinkedHashMap<String, HomeRow>()
        val mutex = Mutex()
        val order = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        // Starting below any real value makes the first refresh value (0) load without forcing.
        val lastTick = Ref.IntRef().apply { element = Int.MIN_VALUE }

        // Keys that aren't on Home are ignored.
        launch { retryRequests.collect(HomeRowLoader(mutex, this, rows, this@CatalogRepository, this@channelFlow, order)) }

        // onStart lets combine emit before any refresh arrives; distinctUntilChanged keeps a
        // repeated refresh value from reloading every row.
        homeEntries().combine(refresh.onStart { emitZero() }.distinctUntilChanged(), ::pairWithCount)
            .collectLatest { collectHomeRows(lastTick, mutex, order, rows, this@CatalogRepository, this@channelFlow, it) }
    }.conflate()

    /** Asks [homeRows] to reload one row. */
    fun retryRow(key: String) { retryRequests.tryEmit(key) }

    internal suspend fun fetchRow(entry: CatalogEntry, force: Boolean): RowState =
        selectedCatalogPages(entry, entry.catalog.extra, force).fold(
            onSuccess = { RowState.Loaded(it) },
            onFailure = { RowState.Failed(it.toUserMessage(), (it as? AddonFailure)?.kind) },
        )

    /** The items of one Home row: the catalog's first page with its required extras defaulted from [seed]. */
    internal suspend fun selectedCatalogPages(
        entry: CatalogEntry,
        seed: List<CatalogExtra>,
        force: Boolean,
    ): Result<List<MetaPreview>> {
        val perRow = settings.first().rowItemCount.count
        val extras = entry.catalog.copy(extra = seed).requiredExtraDefaults()
            ?: return Result.failure(IllegalStateException("This catalog needs input"))
        return client.catalog(entry.source.baseUrl, entry.catalog.type, entry.catalog.id, extras, force).map { page ->
            noteTitles(page.metas)
            // Titles are noted from the whole page; the row keeps the first perRow items after
            // duplicate ids are removed.
            val items = page.metas.distinctBy { it.id }.take(perRow)
            // Only successful loads are stored as snapshots.
            snapshots?.put(entry.key, items)
            items
        }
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
        CatalogSearchProducer(query, this@CatalogRepository, type, force).produce(this)
    }.conflate()
}

/** Sends the Home rows in the current [order], skipping keys without a row. */
internal suspend fun publish(
    scope: ProducerScope<List<HomeRow>>,
    order: Ref.ObjectRef<List<String>>,
    rows: Map<String, HomeRow>,
) {
    scope.send(order.element.mapNotNull { rows[it] })
}
