/*
 * Checks the shelf's list rules with no app runtime. LibraryLogic.apply is run over four fixed
 * items with a type filter, a query and a sort. The last-played and watched inputs come from
 * progress rows through LibraryLogic.lastPlayed and watchedTitles, so those helpers are tested on
 * the way. BulkWatch.plan sorts a selection into movies, episodes and series with no episode list,
 * and BulkWatch.summary turns the plan into the message text.
 */
package com.lorverix.app.ui.library

import com.lorverix.app.data.settings.LibrarySort
import com.lorverix.app.domain.BulkWatch
import com.lorverix.app.domain.LibraryLogic
import com.lorverix.app.domain.TypeFilter
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.ProgressEntry
import com.lorverix.app.domain.model.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The shelf's filter and sort rules and the bulk mark-watched plan behind multi-select. */
class ShelfRulesTest {

    /**
     * Only type, id, name, year and added time vary; the added times (clip 40, arrival 30, dark
     * 20, matrix 10) set the RecentlyAdded order expected below.
     */
    private fun item(type: String, id: String, name: String, year: String?, addedAt: Long) =
        LibraryItem(type, id, name, null, null, year, emptyList(), addedAt)

    private val matrix = item("movie", "m1", "The Matrix", "1999", 10)
    private val arrival = item("movie", "m2", "Arrival", "2016", 30)
    private val dark = item("series", "s1", "Dark", "2017–2020", 20)
    /**
     * The only item that is neither movie nor series and the only one with no year, so it is what
     * TypeFilter.Other keeps and what the Year sort puts last.
     */
    private val clip = item("channel", "c1", "Clips", null, 40)
    private val all = listOf(matrix, arrival, dark, clip)

    /**
     * Movie-shaped rows (season and episode -1) at 1,000 of 2,000 ms; only the watched flag and
     * the time differ.
     */
    private fun progress(type: String, id: String, watched: Boolean, at: Long) =
        ProgressEntry(type, id, -1, -1, id, 1_000, 2_000, watched, at)

    @Test
    fun filtersAndSorts() {
        fun names(f: TypeFilter, q: String, sort: LibrarySort, played: Map<Pair<String, String>, Long> = emptyMap(),
                  watched: Set<Pair<String, String>> = emptySet()) =
            LibraryLogic.apply(all, f, q, sort, played, watched).map { it.name }

        // A query of a single space keeps all four items, as an empty query does.
        assertEquals(listOf("Clips", "Arrival", "Dark", "The Matrix"), names(TypeFilter.All, " ", LibrarySort.RecentlyAdded))
        assertEquals(listOf("Arrival", "The Matrix"), names(TypeFilter.Movies, "", LibrarySort.RecentlyAdded))
        // Other keeps only the channel.
        assertEquals(listOf("Clips"), names(TypeFilter.Other, "", LibrarySort.RecentlyAdded))
        // "MATR" matches "The Matrix", so matching ignores case.
        assertEquals(listOf("The Matrix"), names(TypeFilter.All, "MATR", LibrarySort.RecentlyAdded))
        // "The" is ignored when sorting by title.
        assertEquals(listOf("Arrival", "Clips", "Dark", "The Matrix"), names(TypeFilter.All, "", LibrarySort.TitleAZ))
        // Newest year first (from "2017–2020"), no year last.
        assertEquals(listOf("Dark", "Arrival", "The Matrix", "Clips"), names(TypeFilter.All, "", LibrarySort.Year))

        // m1 has two rows, unwatched at 5 and watched at 50; s1 has one, watched at 7.
        val rows = listOf(progress("movie", "m1", false, 5), progress("movie", "m1", true, 50), progress("series", "s1", true, 7))
        val played = LibraryLogic.lastPlayed(rows)
        // lastPlayed keeps the latest time per title, 50, not the first row's 5.
        assertEquals(50L, played["movie" to "m1"])
        // Played titles come first, newest play first (m1 at 50, s1 at 7); the never-played Clips
        // and Arrival follow in the same order RecentlyAdded gives.
        assertEquals(listOf("The Matrix", "Dark", "Clips", "Arrival"), names(TypeFilter.All, "", LibrarySort.LastWatched, played))
        val watched = LibraryLogic.watchedTitles(rows)
        // Only rows with watched set count, which gives m1 and s1. The unwatched Clips and Arrival
        // lead, then Dark and The Matrix, each group in added order.
        assertEquals(listOf("Clips", "Arrival", "Dark", "The Matrix"), names(TypeFilter.All, "", LibrarySort.UnwatchedFirst, watched = watched))
        // Completed titles sink, keeping their order.
        assertEquals(listOf(2, 4, 1, 3), LibraryLogic.completedLast(listOf(1, 2, 3, 4)) { it % 2 == 1 })
    }

    @Test
    fun bulkWatchPlansMoviesEpisodesAndSkippedSeries() {
        // Lost has no entry in the episode map, so the plan cannot mark it.
        val lost = item("series", "s2", "Lost", null, 1)
        // Keyed by BulkWatch.key(dark). The trailer has no season or episode and is left out of
        // plan.episodes.
        val episodes = mapOf(
            BulkWatch.key(dark) to listOf(
                Video(id = "s1:1:1", season = 1, episode = 1),
                Video(id = "s1:1:2", season = 1, episode = 2),
                Video(id = "trailer"),
            ),
        )
        // Covers one movie, one series with episodes and one series without.
        val plan = BulkWatch.plan(listOf(matrix, dark, lost), episodes)
        assertEquals(listOf(matrix), plan.movies)
        assertEquals(listOf("s1:1:1", "s1:1:2"), plan.episodes.map { it.videoId })
        assertEquals(listOf(lost), plan.unknownSeries)
        // Two titles are marked, the movie and Dark; the skipped series is not counted.
        assertEquals(2, plan.markedTitles)
        assertEquals(
            "Marked 2 titles watched · 1 series skipped (no episode list — open their Details once)",
            BulkWatch.summary(plan),
        )
        // One title gives the singular wording, and passing false gives "unwatched".
        assertEquals("Marked 1 title unwatched", BulkWatch.summary(BulkWatch.plan(listOf(arrival), emptyMap()), false))
        // An empty selection gives an empty plan and no summary at all.
        assertNull(BulkWatch.summary(BulkWatch.plan(emptyList(), emptyMap())))
    }
}
