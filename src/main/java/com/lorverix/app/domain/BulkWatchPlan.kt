package com.lorverix.app.domain

import com.lorverix.app.domain.model.LibraryItem

/**
 * A value-typed plan: the exact mutations a bulk watch action needs, so callers can
 * iterate them.
 */
data class BulkWatchPlan(
    val movies: List<LibraryItem> = emptyList(),
    val episodes: List<EpisodeToMark> = emptyList(),
    /** Series with no episode list resolved yet. */
    val unknownSeries: List<LibraryItem> = emptyList(),
) {
    /**
     * Ignores unknownSeries, since skipped series need no write.
     */
    val isEmpty get() = movies.isEmpty() && episodes.isEmpty()
    /**
     * Each series counts once: 2 movies plus 5 episodes of one show gives 3.
     */
    val markedTitles get() = movies.size + episodes.map { it.type to it.titleId }.distinct().size
}
