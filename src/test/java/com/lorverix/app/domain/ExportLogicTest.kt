/*
 * Checks ExportLogic's CSV and JSON output against two library items and two progress entries, one
 * for a movie and one for an episode.
 */
package com.lorverix.app.domain

import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.ProgressEntry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The shelf and history exports (CSV for people, JSON for code). */
class ExportLogicTest {

    /**
     * One title starts with =, and the other contains quotes and a comma. The last values, 0 and
     * 86_400_000 ms, are written as the epoch and one day later.
     */
    private val shelf = listOf(
        LibraryItem("movie", "tt1", "=SUM(A1)", null, null, null, listOf("Drama", "War"), 0),
        LibraryItem("series", "tt2", "Say \"hi\", now", null, null, "2001", emptyList(), 86_400_000),
    )
    /**
     * 90_999 ms is written as 90, so positions are truncated rather than rounded. The NO_EPISODE
     * values are written as blanks.
     */
    private val movie = ProgressEntry("movie", "tt1", ProgressEntry.NO_EPISODE, ProgressEntry.NO_EPISODE, "tt1", 90_999, 6_000_000, false, 0)
    /**
     * The true flag is written as "yes", and 1_000 ms as one second past the epoch.
     */
    private val episode = ProgressEntry("series", "tt2", 1, 2, "tt2:1:2", 30_000, 60_000, true, 1_000)
    private val rows = listOf(ExportHistoryRow(movie, "Film"), ExportHistoryRow(episode, "Show"))

    @Test
    fun csvQuotesAndDefusesFormulas() {
        // Rows end in CRLF. A leading = gets an apostrophe, embedded quotes are doubled inside a
        // quoted field, genres are joined with "; ", and a null year is left empty.
        assertEquals(
            "type,id,title,year,genres,added\r\n" +
                "movie,tt1,'=SUM(A1),,Drama; War,1970-01-01T00:00:00Z\r\n" +
                "series,tt2,\"Say \"\"hi\"\", now\",2001,,1970-01-02T00:00:00Z\r\n",
            ExportLogic.libraryCsv(shelf),
        )
        // Splitting on CRLF puts the header at index 0.
        val history = ExportLogic.historyCsv(rows).split("\r\n")
        // Movies leave season and episode blank; positions are whole seconds.
        assertEquals("movie,tt1,Film,,,90,6000,no,1970-01-01T00:00:00Z", history[1])
        assertEquals("series,tt2,Show,1,2,30,60,yes,1970-01-01T00:00:01Z", history[2])
    }

    @Test
    fun jsonCarriesVersionLibraryAndHistory() {
        val root = Json.parseToJsonElement(ExportLogic.json(shelf, rows, 0, "1.2.3")).jsonObject
        assertEquals("1.2.3", root["version"]!!.jsonPrimitive.content)
        assertEquals(ExportLogic.SCHEMA, root["schema"]!!.jsonPrimitive.content.toInt())
        // JSON keeps the raw title, because the apostrophe guard applies only to CSV.
        assertEquals("=SUM(A1)", root["library"]!!.jsonArray[0].jsonObject["title"]!!.jsonPrimitive.content)
        val history = root["history"]!!.jsonArray.map { it.jsonObject }
        // The movie entry has no season key at all.
        assertFalse("season" in history[0])
        assertEquals("2", history[1]["episode"]!!.jsonPrimitive.content)
    }
}
