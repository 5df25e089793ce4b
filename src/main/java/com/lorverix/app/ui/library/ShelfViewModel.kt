/*
 * Turns the library, playback progress and settings into one shelf state for the screen, and sends
 * user actions back to the repositories in the container. The state flow recomputes whenever any
 * of five inputs emits: the UI sets filter and query, and the other three come from the container.
 * Each action launches on viewModelScope and does not wait for its write to finish. The new data
 * reaches the screen when the repositories' own flows emit again. markWatched posts its report
 * into message, which stays until clearMessage is called, and surprise reads whatever state value
 * was last computed.
 */
package com.lorverix.app.ui.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.app.AppContainer
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.data.settings.LibrarySort
import com.lorverix.app.data.settings.LibraryView
import com.lorverix.app.domain.BulkWatch
import com.lorverix.app.domain.LibraryLogic
import com.lorverix.app.domain.ProgressRules
import com.lorverix.app.domain.ShelfStatus
import com.lorverix.app.domain.ShelfStatuses
import com.lorverix.app.domain.TypeFilter
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.domain.model.Video
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ShelfViewModel(private val c: AppContainer) : ViewModel() {

    val filter = MutableStateFlow(TypeFilter.All)
    val query = MutableStateFlow("")

    /**
     * Holds AppSettings() until the first stored value arrives, and stops collecting five seconds
     * after the last subscriber leaves.
     */
    val settings = c.settings.settings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppSettings())

    val state: StateFlow<ShelfState> = combine(c.library.observeAll(), c.progress.observeAll(), c.settings.settings, filter, query) {
        items, progress, cfg, f, q ->
        val filtered = LibraryLogic.apply(
            items = items, filter = f, query = q, sort = cfg.librarySort,
            lastPlayed = LibraryLogic.lastPlayed(progress),
            watched = LibraryLogic.watchedTitles(progress),
        )
        // Progress records are keyed by the (type, titleId) pair, so each shelf item finds its
        // records with a map lookup instead of scanning the whole list.
        val progressByTitle = progress.groupBy { it.type to it.titleId }
        val entries = filtered.map { item ->
            val prog = progressByTitle[item.type to item.id].orEmpty()
            // The most recently updated record that is still in progress supplies the entry's
            // fraction. If no record is in progress, the fraction is null.
            val inProgress = prog
                .filter { ProgressRules.isInProgress(it, cfg.completionThreshold) }
                .maxByOrNull { it.updatedAt }
            var status = ShelfStatuses.of(item.type, prog)
            // The type check ignores case, so "Movie" and "MOVIE" are both treated as films and
            // skip this recount.
            if (status == ShelfStatus.Watching && !item.type.equals("movie", true) &&
                prog.isNotEmpty() && prog.all { it.watched }
            ) {
                // 非电影且所有进度都已看过：用缓存元数据中带季/集编号的单集数重新判定状态
                // （读不到缓存时集数视为未知）。
                val known = runCatching { c.metas.cached(item.type, item.id) }.getOrNull()?.videos
                    ?.count { it.season != null && it.episode != null }
                status = ShelfStatuses.of(item.type, prog, known)
            }
            // 电影只要有任意一条 watched 记录即视为已看过。
            val movieWatched = item.type.equals("movie", true) && prog.any { it.watched }
            // The progress fraction is narrowed from Double to Float for the entry.
            ShelfEntry(item, inProgress?.fraction?.toFloat(), movieWatched, status)
        }
        // 看完自动下沉：仅在 UnwatchedFirst 排序下，把已完结条目稳定地排到后面。
        val shown = if (cfg.librarySort == LibrarySort.UnwatchedFirst) {
            LibraryLogic.completedLast(entries) { e -> e.status == ShelfStatus.Completed }
        } else entries
        // totalCount counts the items before filtering, so it can be larger than the number of
        // entries shown.
        ShelfState(loaded = true, totalCount = items.size, entries = shown)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ShelfState())

    /**
     * Only the stored settings change here. The shelf re-sorts once the settings flow emits the
     * new value.
     */
    fun setSort(s: LibrarySort) {
        viewModelScope.launch { c.settings.update { it.copy(librarySort = s) } }
    }

    fun toggleView() {
        // Grid switches to List, and any other value switches to Grid.
        viewModelScope.launch { c.settings.update { it.copy(libraryView = if (it.libraryView == LibraryView.Grid) LibraryView.List else LibraryView.Grid) } }
    }

    /**
     * The repository call runs without being awaited. The item disappears from the list when the
     * library flow emits again.
     */
    fun remove(item: LibraryItem) { viewModelScope.launch { c.library.remove(item.type, item.id) } }

    /** Multi-select remove, one repository call per item. */
    fun removeAll(items: List<LibraryItem>) { viewModelScope.launch { items.forEach { c.library.remove(it.type, it.id) } } }

    /** Mark/unmark items watched: movies directly, series fan out to their catalogued episodes.
     *  计划交给 [BulkWatch.plan]：此处只做 I/O（读 meta 缓存；选中剧集不超过 5 部时缓存未命中
     *  再联网获取）+ 写盘 + 汇报。 */
    fun markWatched(items: List<LibraryItem>, watched: Boolean = true) {
        viewModelScope.launch {
            // Every type other than a case-insensitive "movie" is treated as a series whose
            // episodes need metadata.
            val seriesItems = items.filter { !it.type.equals("movie", true) }
            val videosById = HashMap<String, List<Video>>()
            seriesItems.forEach { item ->
                val meta = runCatching { c.metas.cached(item.type, item.id) }.getOrNull()
                    // Small selections fall back to fetching when not cached;
                    // larger ones stay cache-only.
                    ?: if (seriesItems.size <= 5)
                        // If the fetch throws, the result is null and this series gets no videos
                        // entry.
                        runCatching { c.metas.getOrFetch(item.type, item.id) }.getOrNull()
                    else null
                // 仅在拿到元数据时写入 map。
                if (meta != null) videosById[BulkWatch.key(item)] = meta.videos
            }
            // The plan is built from all selected items together with whatever episode lists were
            // collected.
            val plan = BulkWatch.plan(items, videosById)
            plan.movies.forEach { item ->
                c.progress.setWatched(PlaybackRef.movie(item.type, item.id), watched)
            }
            // Each planned episode is written separately, with its season and episode numbers
            // passed along.
            plan.episodes.forEach { episode ->
                c.progress.setWatched(
                    PlaybackRef.episode(
                        episode.type,
                        episode.titleId,
                        episode.videoId,
                        episode.season,
                        episode.episode
                    ),
                    watched
                )
            }
            // The summary is only posted after every write has run. If any setWatched throws
            // first, the coroutine ends and no message is shown.
            message.value = BulkWatch.summary(plan, watched)
        }
    }

    /** 一次性提示（如批量标记的汇报），由 [clearMessage] 清除。 */
    val message = MutableStateFlow<String?>(null)
    fun clearMessage() { message.value = null }

    /**
     * Stores the last pick as "type|id", the same key format that surprise compares against.
     */
    private var lastPick: String? = null
    /** Surprise me: a random unwatched, not completed title. Avoids repeating the same pick twice in a row. */
    fun surprise(): LibraryItem? {
        // Movies that were watched and titles with Completed status are left out of the pool.
        val pool = state.value.entries.filter { !it.watched && it.status != ShelfStatus.Completed }
        // The last pick is excluded only when the pool has more than one entry. With a pool of
        // one, the same title can come back; with a pool of two where one was just picked, the
        // other is returned.
        val p = (if (pool.size > 1) pool.filter { "${it.item.type}|${it.item.id}" != lastPick } else pool)
            .randomOrNull()
        // An empty pool yields null, which also resets lastPick to null.
        lastPick = p?.item?.let { "${it.type}|${it.id}" }
        return p?.item
    }

    /** Re-adds an item to the library. */
    fun restore(item: LibraryItem) { viewModelScope.launch { c.library.add(item) } }
}
