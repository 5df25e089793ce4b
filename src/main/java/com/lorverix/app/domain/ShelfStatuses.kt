package com.lorverix.app.domain

import com.lorverix.app.domain.model.ProgressEntry

/**
 * Derives a title's [ShelfStatus] from its watch history. Nothing started is
 * planned; a movie is completed once watched; a series is complete when every
 * episode known about is watched, else in progress.
 */
object ShelfStatuses {
    fun of(type: String, rows: List<ProgressEntry>, knownEpisodes: Int? = null): ShelfStatus {
        // A saved position above zero counts as started even with nothing marked watched.
        val started = rows.any { it.watched || it.positionMs > 0 }
        if (!started) return ShelfStatus.Planned
        // Every type other than "movie", in any case, is judged as a series.
        return if (type.equals("movie", ignoreCase = true)) {
            if (rows.any { it.watched }) ShelfStatus.Completed else ShelfStatus.Watching
        } else {
            // Without knownEpisodes a started series always stays Watching.
            if (SeriesCompletion.isComplete(rows, knownEpisodes)) ShelfStatus.Completed else ShelfStatus.Watching
        }
    }
}
