/*
 * Builds the home screen's state: catalogue rows, whether any source is enabled, settings, saved
 * titles and a resume shelf, all as StateFlows held in viewModelScope. The resume shelf comes from
 * progress, dismissals and settings. Each change first emits the shelf using only cached metadata,
 * then fetches the missing metadata at most four at a time and emits again. User actions launch
 * suspend calls on the container's repositories. surprise() draws on the loaded rows and remembers
 * its last pick so the next draw can avoid it.
 */
package com.lorverix.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.app.AppContainer
import com.lorverix.app.data.repo.RowState
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.ContinueItem
import com.lorverix.app.domain.ContinueWatchingLogic
import com.lorverix.app.domain.PickCandidate
import com.lorverix.app.domain.SurprisePick
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.WatchedIndex
import com.lorverix.app.domain.model.Meta
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.ProgressEntry
import com.lorverix.app.domain.model.Video
import com.lorverix.app.ui.common.TitleActions
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

@OptIn(ExperimentalCoroutinesApi::class)
class TodayViewModel(private val c: AppContainer) : ViewModel() {

    /**
     * Handed to homeRows as its refresh signal; each refresh() call bumps it by one.
     */
    private val refreshTick = MutableStateFlow(0)
    /**
     * Each flow starts on its first collector and then stays active for the life of
     * viewModelScope.
     */
    private val lazily = SharingStarted.Lazily

    val rows = c.catalogs.homeRows(refreshTick)
        .stateIn(viewModelScope, lazily, null)

    /**
     * Null until the sources list first emits; after that it is true if at least one source is
     * enabled.
     */
    val hasSources = c.sources.sources
        .map { list -> list.any { it.enabled } }
        .stateIn(viewModelScope, lazily, null)

    val settings = c.settings.settings.stateIn(viewModelScope, lazily, AppSettings())

    /**
     * Time of the last failed meta fetch per title. Failed titles are retried
     * only after a cooldown.
     */
    private val metaFailedAt = ConcurrentHashMap<Pair<String, String>, Long>()

    /** Resume shelf: progress joined with catalogue meta + episode positions. */
    val continueItems: StateFlow<List<ContinueItem>> =
        combine(
            c.progress.observeAll(),
            c.progress.observeDismissed(),
            c.settings.settings,
        ) { progress, dismissed, settings ->
            Triple(progress, dismissed, settings)
        }.transformLatest { (progress, dismissed, settings) ->
            if (!settings.showContinueWatching) {
                emit(emptyList())
                return@transformLatest
            }
            // Most recent first, one key per (type, titleId), capped at 30. For example, three
            // progress entries for episodes of one series collapse into a single key.
            val candidates = progress.sortedByDescending { it.updatedAt }
                .map { it.type to it.titleId }
                .distinct()
                .take(30)

            // Titles already cached resolve in the first emission, so the
            // shelf never waits on fetches.
            val metas = HashMap<Pair<String, String>, Meta>()
            for (key in candidates) {
                // Only cache hits go in here, so the first emission needs no network.
                c.metas.cached(key.first, key.second)?.let { metas[key] = it }
            }
            emit(build(progress, dismissed, settings, metas))

            // One bounded background pass (at most 4 at a time) for the misses.
            val now = System.currentTimeMillis()
            val misses = candidates.filter {
                // The cooldown is 300,000 ms (five minutes). A title that failed 200,000 ms ago is
                // skipped. A title that never failed reads 0 and passes.
                it !in metas && now - (metaFailedAt[it] ?: 0L) > 300_000L
            }
            if (misses.isEmpty()) return@transformLatest
            // With 10 misses, four getOrFetch calls run and the other six suspend on acquire until
            // a slot frees.
            val gate = Semaphore(4)
            // coroutineScope returns only when every fetch is done. transformLatest cancels this
            // whole pass if progress, dismissals or settings emit again.
            val resolved = coroutineScope {
                misses.map { key ->
                    async {
                        gate.acquire()
                        try {
                            key to c.metas.getOrFetch(key.first, key.second)
                        } finally {
                            gate.release()
                        }
                    }
                }.awaitAll()
            }
            // A null result stamps the failure time so the cooldown above applies to the next
            // pass.
            resolved.forEach { (key, meta) ->
                if (meta != null) metas[key] = meta
                else metaFailedAt[key] = now
            }
            // Second emission, now including every title that resolved.
            emit(build(progress, dismissed, settings, metas))
        }.stateIn(viewModelScope, lazily, emptyList())

    /**
     * Keys take the form "type|id", the same format toggleSave checks.
     */
    val savedKeys: StateFlow<Set<String>> = c.library.observeAll()
        .map { items -> items.map { "${it.type}|${it.id}" }.toSet() }
        .stateIn(viewModelScope, lazily, emptySet())

    /**
     * Rebuilds the shelf against the meta map: ContinueWatchingLogic picks the
     * entries, and the human titles/thumbnails come from the metadata.
     */
    private fun build(
        progress: List<ProgressEntry>,
        dismissed: Map<Pair<String, String>, Long>,
        s: AppSettings,
        metas: Map<Pair<String, String>, Meta>,
    ): List<ContinueItem> {
        // Only titles with metadata get a videos entry, so titles still unresolved reach compute
        // with no video list.
        val videosById = LinkedHashMap<Pair<String, String>, List<Video>>(metas.size)
        for ((key, meta) in metas) {
            videosById[key] = meta.videos
        }

        val items = ContinueWatchingLogic.compute(
            progress = progress,
            dismissals = dismissed,
            videosByTitle = videosById,
            todayEpochDay = SystemClock.todayEpochDay(),
            showUpNext = s.showUpNext,
            threshold = s.completionThreshold,
        )
        // An item's own episodeTitle and thumbnail take priority. Otherwise the thumbnail falls
        // back to the video's thumbnail, then the meta background, then the poster.
        return items.map { item ->
            val meta = metas[item.type to item.titleId]
            if (meta != null) {
                val v = meta.videos.find { x -> x.id == item.videoId }
                item.copy(
                    title = meta.title,
                    episodeTitle = item.episodeTitle ?: v?.displayTitle,
                    poster = meta.poster,
                    thumbnail = item.thumbnail ?: v?.thumbnail ?: meta.background ?: meta.poster,
                )
            } else {
                item
            }
        }
    }

    fun toggleSave(preview: MetaPreview, fallbackType: String) {
        // A blank preview type takes the caller's type, and that type is used for both the lookup
        // key and the add or remove call.
        val type = preview.type.ifBlank { fallbackType }
        viewModelScope.launch {
            val key = "$type|${preview.id}"
            // Decides add or remove from the current snapshot of savedKeys.
            if (key in savedKeys.value) c.library.remove(type, preview.id)
            else c.library.add(preview, type)
        }
    }

    // Watched state lives in TitleActions.
    fun toggleWatched(preview: MetaPreview, fallbackType: String) {
        actions.toggleWatched(preview, fallbackType)
    }

    /**
     * Shared with toggleWatched. surprise() reads its watchedKeys.
     */
    val actions = TitleActions(c, viewModelScope)

    /** Key of the last surprise pick, handed back to SurprisePick. */
    private var lastPick: String? = null

    fun surprise(): PickCandidate? {
        val candidates = buildList {
            // Rows that are not Loaded are skipped. Each preview's blank type is replaced with the
            // row's catalog type.
            rows.value?.forEach { row ->
                val items = (row.state as? RowState.Loaded)?.items ?: return@forEach
                items.forEach { preview ->
                    add(
                        PickCandidate(
                            preview = preview.copy(type = preview.type.ifBlank { row.entry.catalog.type }),
                            type = preview.type.ifBlank { row.entry.catalog.type },
                            sourceId = row.entry.source.id,
                        )
                    )
                }
            }
        }
        // Already-watched titles and the previous pick are passed in so SurprisePick can take them
        // into account.
        val pick = SurprisePick.pick(candidates, actions.watchedKeys.value, avoid = lastPick)
        // Reset to null when nothing was picked.
        lastPick = pick?.let { WatchedIndex.key(it.type, it.preview.id) }
        return pick
    }

    fun refresh() {
        // A new tick value makes homeRows reload.
        refreshTick.value = refreshTick.value + 1
    }

    fun dismissGuide() {
        viewModelScope.launch { c.settings.update { it.copy(firstRunGuideDismissed = true) } }
    }

    /**
     * The key passed here goes straight to retryRow.
     */
    fun retry(key: String) = c.catalogs.retryRow(key)

    fun dismiss(item: ContinueItem) {
        // Dismisses by (type, titleId), the same pair that feeds the dismissals into the resume
        // shelf.
        viewModelScope.launch { c.progress.dismissContinue(item.type, item.titleId) }
    }
}
