package com.lorverix.app.ui.calendar

import com.lorverix.app.domain.CalendarFilters
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.ProgressEntry
import com.lorverix.app.domain.model.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.TimeZone

/** The release agenda: its window and day grouping, Hide watched, and the badge's week count. */
class CalendarRulesTest {

    private val utc = TimeZone.getTimeZone("UTC")
    private val today = 20_000L // 2024-10-04

    private fun date(diff: Long): String {
        val (y, m, d) = Ux.civil(today + diff)
        return "%04d-%02d-%02d".format(y, m, d)
    }

    private fun ep(s: Int, e: Int, diff: Long?) = Video(id = "v$s$e", season = s, episode = e, released = diff?.let { date(it) })

    private val metas = mapOf(
        "dark" to Ux.AgendaMeta("Dark", null, listOf(ep(1, 1, -8), ep(1, 2, -7), ep(1, 3, -1), ep(1, 4, 0), ep(1, 5, 3), ep(1, 6, 121), ep(0, 1, null))),
        "alf" to Ux.AgendaMeta("", "p.jpg", listOf(ep(2, 1, 0), ep(2, 2, 6), ep(2, 3, 7))),
    )

    private val agenda = Ux.buildAgenda(
        listOf(
            Ux.SeriesRef("dark", "series", "Dark", null),
            Ux.SeriesRef("alf", "", "ALF", null),
            Ux.SeriesRef("none", "series", "No meta", null),
            Ux.SeriesRef("m", "movie", "A movie", null),
        ),
        { metas[it] },
        today,
        tz = utc,
    )

    @Test
    fun agendaKeepsTheWindowAndGroupsByDay() {
        assertEquals(3, agenda.series)
        assertEquals(2, agenda.tracked)
        // Upcoming ascending up to +120 days; recent descending back to -7.
        assertEquals(listOf(0, 3, 6, 7), agenda.upcoming.map { it.diff })
        assertEquals(listOf(-1, -7), agenda.recent.map { it.diff })
        assertEquals("Today", agenda.upcoming[0].label)
        // Names sort case-insensitively within a day; a blank meta name falls back to the shelf name.
        assertEquals(listOf("ALF", "Dark"), agenda.upcoming[0].items.map { it.name })
        assertEquals("Airs today", Ux.airStatus(0))
        assertEquals("Aired 7 days ago", Ux.airStatus(-7))
        assertEquals("In 3 days", Ux.airStatus(3))
    }

    @Test
    fun hideWatchedAndWeekCountSkipWatchedEpisodes() {
        val progress = listOf(
            ProgressEntry("series", "dark", 1, 4, "v14", 0, 0, true, 1),
            ProgressEntry("series", "dark", 1, 3, "v13", 0, 0, true, 1),
            ProgressEntry("series", "alf", 2, 2, "v22", 10, 100, false, 1),
            ProgressEntry("movie", "m", -1, -1, "m", 0, 0, true, 1),
        )
        val watched = CalendarFilters.watchedEpisodeKeys(progress)
        assertEquals(setOf("dark|1|4", "dark|1|3"), watched)
        assertSame(agenda, CalendarFilters.filter(agenda, false, watched))
        val hidden = CalendarFilters.filter(agenda, true, watched)
        // Yesterday held only a watched episode, so the day goes.
        assertEquals(listOf(-7), hidden.recent.map { it.diff })
        assertEquals(listOf("ALF"), hidden.upcoming[0].items.map { it.name })
        // This week: today (ALF; Dark's is watched), +3 and +6; +7 is next week.
        assertEquals(3, CalendarFilters.weekCount(agenda, watched))
        assertEquals(4, CalendarFilters.weekCount(agenda, emptySet()))
    }
}
