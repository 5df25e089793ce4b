/*
 * Checks three pure rules against fixed inputs, with no app or Android runtime:
 * ContinueWatchingLogic.compute turns progress rows, dismissal times and episode lists into
 * Continue watching rows; Ux.pickFeatured chooses hero titles while skipping watched ones;
 * SurprisePick.pick draws one candidate outside a watched-key set and an optional avoid key. Each
 * test builds its own data, so the tests share no state.
 */
package com.lorverix.app.ui.home

import com.lorverix.app.domain.ContinueKind
import com.lorverix.app.domain.ContinueWatchingLogic
import com.lorverix.app.domain.PickCandidate
import com.lorverix.app.domain.SurprisePick
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.ProgressEntry
import com.lorverix.app.domain.model.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind Today's Continue watching row, Featured hero and Surprise me. */
class TodayRulesTest {

    /**
     * Movies pass -1 for season and episode, and their video id is then the title id; episodes get
     * "id:s:e". Duration is fixed at 1,000,000 ms, so a position of 400,000 is 40% in.
     */
    private fun entry(type: String, id: String, s: Int, e: Int, pos: Long, watched: Boolean, at: Long) =
        ProgressEntry(type, id, s, e, if (s < 0) id else "$id:$s:$e", pos, 1_000_000, watched, at)

    @Test
    fun continueWatchingKeepsInProgressAndUpNextUntilDismissed() {
        val movie = entry("movie", "m1", -1, -1, 400_000, false, 10)
        // Watched at 20, later than the movie's 10, so it sorts first; its episode list below
        // holds S1E2, which becomes the UpNext row.
        val finished = entry("series", "s1", 1, 1, 1_000_000, true, 20)
        val videos = mapOf(("series" to "s1") to listOf(Video("s1:1:1", season = 1, episode = 1), Video("s1:1:2", season = 1, episode = 2)))
        // Maps each row to a (titleId, kind) pair, so one assertion checks order and kind
        // together.
        fun kinds(dismissed: Map<Pair<String, String>, Long> = emptyMap(), upNext: Boolean = true) =
            ContinueWatchingLogic.compute(listOf(movie, finished), dismissed, videos, 0, upNext).map { it.titleId to it.kind }

        // Most recent first; a finished episode brings up the next one.
        assertEquals(listOf("s1" to ContinueKind.UpNext, "m1" to ContinueKind.InProgress), kinds())
        // With up-next off, the finished episode yields no row and only the in-progress movie is
        // left.
        assertEquals(listOf("m1" to ContinueKind.InProgress), kinds(upNext = false))
        // Dismissed until played again after the dismissal.
        assertEquals(listOf("s1" to ContinueKind.UpNext), kinds(mapOf(("movie" to "m1") to 10L)))
        // A dismissal at 9 is older than the movie's last play at 10, so the movie comes back and
        // both rows show.
        assertEquals(2, kinds(mapOf(("movie" to "m1") to 9L)).size)
    }

    @Test
    fun featuredAndSurpriseSkipWatchedTitles() {
        // Seven titles with posters, then one with no poster at the end.
        val items = (1..7).map { MetaPreview("t$it", "movie", "T$it", poster = "p$it") } + MetaPreview("bare", "movie", "No art")
        // The predicate marks t1 as watched, so it is skipped and the next five, t2 to t6, fill
        // the limit.
        val featured = Ux.pickFeatured(items, 5) { it.id == "t1" }
        assertEquals(listOf("t2", "t3", "t4", "t5", "t6"), featured.map { it.id })

        val candidates = items.take(3).map { PickCandidate(it, "movie", 1L) }
        val watched = setOf("movie|t1")
        // The pick may be random, so it is repeated: with t1 watched and t2 avoided, t3 is the
        // only choice left.
        repeat(10) {
            val pick = SurprisePick.pick(candidates, watched, avoid = "movie|t2")!!
            assertEquals("t3", pick.preview.id)
        }
        // With no avoid key, either unwatched candidate may come back.
        assertTrue(SurprisePick.pick(candidates, watched)!!.preview.id in setOf("t2", "t3"))
        // When every candidate is watched there is nothing to pick and the result is null.
        assertNull(SurprisePick.pick(candidates, setOf("movie|t1", "movie|t2", "movie|t3")))
    }
}
