/*
 * Builds the calendar screen state from the library's series and their metadata, plus the
 * hide-watched setting and watched-episode keys. The ui flow reruns whenever the library changes
 * or refresh bumps tick, and transformLatest cancels any run still fetching. Each run first emits
 * an agenda from cached metadata with the first flag true, then fetches every series and emits the
 * final agenda with that flag false.
 */
package com.lorverix.app.ui.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.app.AppContainer
import com.lorverix.app.domain.CalendarFilters
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.Meta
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
import kotlinx.coroutines.sync.withPermit

class CalendarViewModel(private val c: AppContainer) : ViewModel() {

    /**
     * Only ever increases, so once any refresh has happened every later run also fetches with zero
     * max age.
     */
    private val tick = MutableStateFlow(0)

    val ui: StateFlow<CalendarUi> = combine(c.library.observeAll(), tick) { library, t ->
        library to t
    }.transformLatest { (library, t) ->
        val series = library.filter { it.type.equals("series", ignoreCase = true) }
        // With no series, emits an empty state and skips all fetching.
        if (series.isEmpty()) { emit(CalendarUi(false, 0, null)); return@transformLatest }

        val cache = HashMap<String, Meta>()
        for (s in series) c.metas.cached(s.type, s.id)?.let { cache[s.id] = it }
        emit(CalendarUi(true, series.size, agenda(series, cache))) // 缓存优先，立刻出

        // Caps concurrent metadata fetches at four however many series exist.
        val gate = Semaphore(4)
        // A max age of 0 forces a refetch, while 12 * 60 * 60 * 1000 gives 43,200,000 ms.
        val maxAge = if (t > 0) 0L else 12 * 60 * 60 * 1000L
        val fresh = coroutineScope {
            series.map { s ->
                async { gate.withPermit { s to c.metas.getOrFetch(s.type, s.id, maxAge) } }
            }.awaitAll()
        }
        // A null result keeps the cached entry, so a failed fetch does not drop that series'
        // metadata.
        for ((s, m) in fresh) if (m != null) cache[s.id] = m
        emit(CalendarUi(false, series.size, agenda(series, cache)))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CalendarUi())

    val hideWatched: StateFlow<Boolean> =
        c.settings.settings.map { it.calendarHideWatched }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /** 已看集的键（由观看进度得出） */
    val watchedEpisodes: StateFlow<Set<String>> =
        c.progress.observeAll()
            .map { CalendarFilters.watchedEpisodeKeys(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * Series without metadata in the cache get null from the lookup, and today is read anew on
     * each call.
     */
    private fun agenda(series: List<LibraryItem>, cache: Map<String, Meta>): Ux.Agenda =
        Ux.buildAgenda(
            series.map { Ux.SeriesRef(it.id, it.type, it.name, it.poster) },
            { id -> cache[id]?.let { Ux.AgendaMeta(it.name, it.poster, it.videos) } },
            today = SystemClock.todayEpochDay(),
        )

    /**
     * Persists through settings, and hideWatched then picks up the change from the settings flow.
     */
    fun setHideWatched(on: Boolean) {
        viewModelScope.launch { c.settings.update { it.copy(calendarHideWatched = on) } }
    }

    /** 手动刷新：强制重拉所有剧的元数据（和 ui 的 tick 联动），不靠 12h 自动过期。 */
    fun refresh() { tick.value = tick.value + 1 }
}
