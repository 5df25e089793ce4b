/*
 * Turns watched episode progress into "mediaId|season|episode" keys, then uses that set to drop
 * watched episodes from an agenda's upcoming and recent days. Progress titleId and agenda mediaId
 * must be the same id for keys to match.
 */
package com.lorverix.app.domain

import com.lorverix.app.domain.model.ProgressEntry

object CalendarFilters {
    fun episodeKey(mediaId: String, season: Int, episode: Int) = "$mediaId|$season|$episode"

    fun watchedEpisodeKeys(progress: List<ProgressEntry>): Set<String> =
        progress
            .filter { it.isEpisode && it.watched }
            .map { episodeKey(it.titleId, it.season, it.episode) }
            .toSet()

    fun filter(
        agenda: Ux.Agenda,
        hideWatched: Boolean,
        watched: Set<String>,
    ): Ux.Agenda {
        // An empty watched set would remove nothing anyway, so the agenda is returned as is.
        if (!hideWatched || watched.isEmpty()) return agenda
        fun filterDays(days: List<Ux.AgendaDay>): List<Ux.AgendaDay> =
            days.mapNotNull { day ->
                val items =
                    day.items.filterNot { e ->
                        watched.contains(episodeKey(e.mediaId, e.season, e.episode))
                    }
                // A day whose episodes were all watched is dropped entirely rather than kept with
                // no items.
                if (items.isEmpty()) null else day.copy(items = items)
            }
        return agenda.copy(upcoming = filterDays(agenda.upcoming), recent = filterDays(agenda.recent))
    }

    /** Unwatched episodes airing within the next [days] days, starting today. */
    fun weekCount(agenda: Ux.Agenda, watched: Set<String>, days: Int = 7): Int =
        agenda.upcoming
            .filter { it.diff in 0 until days }
            .sumOf { day -> day.items.count { !watched.contains(episodeKey(it.mediaId, it.season, it.episode)) } }
}
