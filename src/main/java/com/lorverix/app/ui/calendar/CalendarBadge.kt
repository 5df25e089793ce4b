/*
 * Combines the library and progress flows; each emission from either one rebuilds this week's
 * agenda from cached series metadata and counts it against the watched episode keys.
 */
package com.lorverix.app.ui.calendar

import com.lorverix.app.AppContainer
import com.lorverix.app.domain.CalendarFilters
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.Meta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * 日历角标：本周的追剧新集数。
 *
 * 复用 [Ux.buildAgenda] + [CalendarFilters.weekCount] 计数。只看缓存的 meta（不发请求）。
 * Flow 在 Default dispatcher 上运行。
 */
fun AppContainer.calendarBadge(): Flow<Int> =
    combine(library.observeAll(), progress.observeAll()) { series, entries -> series to entries }
        .map { (series, entries) ->
            val shelf = series.filter { it.type.equals("series", ignoreCase = true) }
            // A shelf with no series returns 0 without touching the meta cache.
            if (shelf.isEmpty()) return@map 0
            val metas = HashMap<String, Meta>()
            // putIfAbsent keeps the first meta for a duplicated id; a series with no cached meta
            // gets a null lookup below.
            for (s in shelf) this@calendarBadge.metas.cached(s.type, s.id)?.let { metas.putIfAbsent(s.id, it) }
            // Today's epoch day is read again on every recomputation.
            val agenda = Ux.buildAgenda(
                shelf.map { Ux.SeriesRef(it.id, it.type, it.name, it.poster) },
                { id -> metas[id]?.let { Ux.AgendaMeta(it.name, it.poster, it.videos) } },
                SystemClock.todayEpochDay(),
            )
            // distinctUntilChanged then drops repeated counts.
            CalendarFilters.weekCount(agenda, CalendarFilters.watchedEpisodeKeys(entries))
        }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
