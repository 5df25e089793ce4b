package com.lorverix.app.domain

import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.ProgressEntry

/**
 * Pure logic for "hide watched titles".
 *
 * Movies are hidden by "<type>|<titleId>"; series are hidden by the keys passed in as
 * finished series.
 */
object WatchedIndex {

    /**
     * Matches the "<type>|<id>" form of finishedSeries keys, e.g. "movie|abc".
     */
    fun key(type: String, id: String): String = "$type|$id"

    /**
     * @param finishedSeries "<type>|<id>" keys for series counted as finished (already in key
     * form), unioned with the movie keys.
     */
    fun watchedKeys(
        progress: List<ProgressEntry>,
        finishedSeries: Set<String> = emptySet(),
    ): Set<String> =
        (progress.asSequence()
            .filter { !it.isEpisode && it.watched }
            .map { key(it.type, it.titleId) }
            .toList() + finishedSeries)
            .toSet()

    /**
     * Drops catalog items already watched. [watched] empty → no-op.
     */
    fun hideWatched(
        items: List<MetaPreview>,
        fallbackType: String,
        watched: Set<String>,
    ): List<MetaPreview> {
        // Nothing can match, so this skips building a key per item.
        if (watched.isEmpty()) return items
        // Items with a blank type are looked up under fallbackType.
        return items.filter { key(it.type.ifBlank { fallbackType }, it.id) !in watched }
    }
}
