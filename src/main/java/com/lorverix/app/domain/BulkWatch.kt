package com.lorverix.app.domain

import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.Video

/**
 * Pure planning for "mark all as watched/unwatched" actions. This only classifies;
 * it performs no writes.
 *
 * Rules:
 *  - Movies are marked directly; series are expanded into their known episodes.
 *  - Series without a known episode list → flagged [BulkWatchPlan.unknownSeries] and
 *    reported in [summary]. We never silently touch them otherwise.
 */
object BulkWatch {

    fun key(item: LibraryItem): String = "${item.type}|${item.id}"
    fun key(type: String, id: String): String = "$type|$id"

    fun plan(items: List<LibraryItem>, episodes: Map<String, List<Video>>): BulkWatchPlan {
        val movies = mutableListOf<LibraryItem>()
        val toMark = mutableListOf<EpisodeToMark>()
        val unknown = mutableListOf<LibraryItem>()
        for (item in items) {
            // Only "movie" (any case) is marked directly. Every other type is treated as a series,
            // so it is expanded or skipped.
            if (item.type.equals("movie", ignoreCase = true)) {
                movies.add(item); continue
            }
            // The lookup uses the same "type|id" form as key(). Episodes lacking a season, episode
            // number or id are dropped, so a list holding only such entries counts as unknown.
            val eps = episodes[key(item)].orEmpty().filter {
                it.season != null && it.episode != null && it.id.isNotBlank()
            }
            if (eps.isEmpty()) {
                unknown.add(item)
            } else {
                // The !! cannot throw here, because the filter above kept only non-null season and
                // episode.
                for (v in eps) toMark.add(EpisodeToMark(item.type, item.id, v.id, v.season!!, v.episode!!))
            }
        }
        return BulkWatchPlan(movies = movies, episodes = toMark, unknownSeries = unknown)
    }

    /** Summary message for the plan, or null when there is nothing in it. */
    fun summary(plan: BulkWatchPlan, watched: Boolean = true): String? {
        // A plan holding only skipped series still yields a message, so the skip is reported.
        if (plan.movies.isEmpty() && plan.episodes.isEmpty() && plan.unknownSeries.isEmpty()) return null
        val marked = plan.markedTitles
        val state = if (watched) "watched" else "unwatched"
        // Grammar depends on the count: 1 gives "title", 0 or more than 1 give "titles".
        val head = if (marked == 1) "Marked 1 title $state" else "Marked $marked titles $state"
        return if (plan.unknownSeries.isEmpty()) head else "$head · ${plan.unknownSeries.size} series skipped (no episode list — open their Details once)"
    }
}
