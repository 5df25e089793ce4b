/*
 * Unit tests of HistoryLogic with no UI: the status line for one progress row, whether a row is
 * shown at all, and how rows are grouped into labelled days. Rows come from entry as movie rows
 * whose timestamps are epoch milliseconds built from a day number times the length of a day. The
 * zone is fixed to UTC, so the day boundaries and labels don't depend on the machine running the
 * test.
 */
package com.lorverix.app.ui.history

import com.lorverix.app.domain.HistoryLogic
import com.lorverix.app.domain.model.ProgressEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.TimeZone

/** Which progress rows History shows, how it describes them and how it groups them by day. */
class HistoryRulesTest {

    /**
     * Fixing the zone keeps the day boundaries, and so the groups, the same on every machine.
     */
    private val utc = TimeZone.getTimeZone("UTC")
    /**
     * Milliseconds in one day.
     */
    private val day = 86_400_000L
    /**
     * An epoch-day number; (today - 3) * day falls on the day labelled "Tue, Oct 1" below.
     */
    private val today = 20_000L

    /**
     * The id serves as both the title id and the video id.
     */
    private fun entry(id: String, pos: Long, dur: Long, watched: Boolean, at: Long, season: Int = -1, episode: Int = -1) =
        ProgressEntry("movie", id, season, episode, id, pos, dur, watched, at)

    @Test
    fun statusLinesAndVisibility() {
        // Watched wins over position: 10 of 100 still reads Watched.
        assertEquals("Watched", HistoryLogic.statusLine(entry("a", 10, 100, true, 1)))
        // 999 of 1000 is 99.9 %, shown as 99 %, so the percent is not rounded up.
        assertEquals("99% watched", HistoryLogic.statusLine(entry("a", 999, 1000, false, 1)))
        // With no duration no percent can be shown, so the position is given as a time: 3_725_000
        // ms is 3725 s, or 1:02:05.
        assertEquals("Stopped at 1:02:05", HistoryLogic.statusLine(entry("a", 3_725_000, 0, false, 1)))
        // 65 s has no hour part, so it reads 1:05.
        assertEquals("Stopped at 1:05", HistoryLogic.statusLine(entry("a", 65_000, 0, false, 1)))
        // Never updated, or neither watched nor started: hidden.
        assertFalse(HistoryLogic.isVisible(entry("a", 10, 100, true, 0)))
        // A position of 0 on an unwatched row means it was never started.
        assertFalse(HistoryLogic.isVisible(entry("a", 0, 100, false, 5)))
    }

    @Test
    fun groupsByLocalDayNewestFirstAndSkipsUndescribedRows() {
        // Given out of order: within today "early" is at 2 s and "late" at 9 s, and no row falls
        // two days back.
        val rows = listOf(
            entry("old", 5, 100, false, (today - 3) * day + 1_000),
            entry("yesterday", 5, 100, false, (today - 1) * day + 5_000),
            entry("late", 5, 100, false, today * day + 9_000),
            entry("early", 5, 100, false, today * day + 2_000),
            entry("hidden", 0, 100, false, today * day + 3_000),
            entry("unknown", 5, 100, false, today * day + 4_000),
        )
        // The callback describes a row; returning null, as for "unknown", leaves the row out.
        val days = HistoryLogic.group(rows, today, utc) { e ->
            if (e.titleId == "unknown") null else Triple(e.titleId.uppercase(), null, null)
        }
        // Only days with visible rows appear, so the empty day between yesterday and Oct 1 has no
        // group; "hidden" goes for its zero position.
        assertEquals(listOf("Today", "Yesterday", "Tue, Oct 1"), days.map { it.label })
        // Newest first within a day: late (9_000) before early (2_000).
        assertEquals(listOf("LATE", "EARLY"), days[0].items.map { it.title })
        assertEquals(listOf("YESTERDAY"), days[1].items.map { it.title })
    }
}
