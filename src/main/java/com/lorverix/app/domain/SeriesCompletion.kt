package com.lorverix.app.domain

import com.lorverix.app.domain.model.ProgressEntry

/**
 * Whether a series' watch history adds up to "every episode watched": every row
 * marked watched, and the count of distinct (season, episode) pairs reaching the
 * number of episodes known to exist, so duplicate rows do not inflate the count.
 */
object SeriesCompletion {

    fun isComplete(rows: List<ProgressEntry>, knownEpisodes: Int?): Boolean {
        // An unknown episode count can never prove completion.
        val known = knownEpisodes ?: return false
        if (known <= 0 || rows.isEmpty()) return false
        // Any unwatched row blocks completion, even one that is not an episode.
        if (!rows.all { it.watched }) return false
        val distinctWatched = rows
            .filter { it.isEpisode && it.watched }
            .map { it.season to it.episode }
            .distinct()
            .size
        // At least, not exactly, so more distinct watched episodes than known still counts as
        // complete.
        return distinctWatched >= known
    }
}
