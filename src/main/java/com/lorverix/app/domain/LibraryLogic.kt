/*
 * Filters library items by type and by a trimmed, case-insensitive name query, then orders them by
 * one of five sort modes. lastPlayed and watchedTitles turn progress entries into the (type, id)
 * lookups that the LastWatched and UnwatchedFirst modes read.
 */
package com.lorverix.app.domain

import com.lorverix.app.data.settings.LibrarySort
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.ProgressEntry

/** Library filtering + ordering rules. Pure. */
object LibraryLogic {
    fun apply(
        items: List<LibraryItem>,
        filter: TypeFilter,
        query: String,
        sort: LibrarySort,
        lastPlayed: Map<Pair<String, String>, Long> = emptyMap(),
        watched: Set<Pair<String, String>> = emptySet(),
    ): List<LibraryItem> {
        // Trimming first means a whitespace-only query matches every item.
        val q = query.trim().lowercase()
        val filtered = items.filter { filter.accepts(it.type) }
            .filter { q.isEmpty() || it.name.lowercase().contains(q) }
        return when (sort) {
            LibrarySort.RecentlyAdded -> filtered.sortedByDescending { it.addedAt }
            // The prefix is removed after lowercasing, so "The Matrix" sorts as "matrix".
            LibrarySort.TitleAZ -> filtered.sortedBy { it.name.lowercase().removePrefix("the ") }
            // Items with no parseable year get -1 and sink to the end, and equal years fall back
            // to newest added first.
            LibrarySort.Year -> filtered.sortedWith(compareByDescending<LibraryItem> { yearOf(it.year) ?: -1 }.thenByDescending { it.addedAt })
            // Titles missing from lastPlayed score -1 and go after every played title.
            LibrarySort.LastWatched -> filtered.sortedWith(
                compareByDescending<LibraryItem> { lastPlayed[it.type to it.id] ?: -1L }.thenByDescending { it.addedAt },
            )
            // Because false sorts before true, unwatched titles come first.
            LibrarySort.UnwatchedFirst -> filtered.sortedWith(
                compareBy<LibraryItem> { (it.type to it.id) in watched }.thenByDescending { it.addedAt },
            )
        }
    }

    /** Moves completed items to the end. Stable. */
    fun <T> completedLast(items: List<T>, isComplete: (T) -> Boolean): List<T> =
        items.sortedBy { isComplete(it) }

    /** Parse the first four-digit year from a string ("2024" / "2008–2013"). */
    fun yearOf(s: String?): Int? = s?.let { Regex("(\\d{4})").find(it)?.groupValues?.get(1)?.toIntOrNull() }

    /**
     * groupBy never yields an empty group, so maxOf always has a value to return.
     */
    fun lastPlayed(progress: List<ProgressEntry>): Map<Pair<String, String>, Long> =
        progress.groupBy { it.type to it.titleId }.mapValues { (_, v) -> v.maxOf { it.updatedAt } }

    fun watchedTitles(progress: List<ProgressEntry>): Set<Pair<String, String>> =
        progress.filter { it.watched }.map { it.type to it.titleId }.toSet()
}
