package com.lorverix.app.domain

import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.ProgressEntry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Text builders for the user's `library` + `history` in two shapes:
 * a CSV for humans and a pretty-printed JSON for code.
 *
 * These serialise exactly the fields they are given; history titles come
 * from the caller.
 */
object ExportLogic {

    /** Export schema version. */
    const val SCHEMA = 1

    /**
     * Shared by every JSON export; only the pretty-printing setting differs from the default
     * encoder.
     */
    private val pretty = Json { prettyPrint = true }

    /** "1970-01-01T00:00:00Z" — machine-readable, locale-independent, always UTC. */
    fun iso(ms: Long): String {
        // A new formatter per call, because SimpleDateFormat keeps mutable state and must not be
        // shared across threads.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        return f.format(Date(ms))
    }

    /** CSV-safe field: CRLF-terminated rows are built by [row]; here we quote only when needed. */
    fun field(raw: String): String {
        // RFC 4180 quoting plus spreadsheet formula-injection hardening: a leading
        // = + - @ (or tab/CR) is neutralised with a leading apostrophe inside the cell,
        // so spreadsheet apps don't read the cell as a formula.
        val s = if (raw.isNotEmpty() && raw[0] in "=+-@\t\r") "'$raw" else raw
        // Quoting is checked after the apostrophe prefix, so "-a,b" becomes "'-a,b" in quotes.
        // Inner quotes are doubled: a"b becomes "a""b".
        return if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' })
            "\"" + s.replace("\"", "\"\"") + "\"" else s
    }

    /**
     * Every column, header names included, goes through field(), so all cells follow the same
     * quoting rules.
     */
    private fun row(vararg cols: String) =
        cols.joinToString(",") { field(it) } + "\r\n"

    /** The library as CSV (RFC 4180, CRLF). */
    fun libraryCsv(items: List<LibraryItem>): String {
        val sb = StringBuilder()
        sb.append(row("type", "id", "title", "year", "genres", "added"))
        for (it in items) {
            // A null year becomes an empty cell. Genres are joined with "; " so they stay in one
            // comma-separated cell.
            sb.append(
                row(
                    it.type, it.id, it.name, it.year ?: "",
                    it.genres.joinToString("; "), iso(it.addedAt)
                )
            )
        }
        return sb.toString()
    }

    /** The watch history as CSV. `titleName` comes from the caller. */
    fun historyCsv(rows: List<ExportHistoryRow>): String {
        val sb = StringBuilder()
        sb.append(
            row(
                "type", "id", "title", "season", "episode", "position_seconds",
                "duration_seconds", "watched", "updated"
            )
        )
        // Each row unpacks into the progress entry and the caller-supplied title.
        for ((e, titleName) in rows) {
            // Season and episode are blank for non-episodes. Integer division truncates positions
            // to whole seconds, so 90_999 ms is written as 90.
            sb.append(
                row(
                    e.type, e.titleId, titleName,
                    if (e.isEpisode) e.season.toString() else "",
                    if (e.isEpisode) e.episode.toString() else "",
                    (e.positionMs / 1000).toString(), (e.durationMs / 1000).toString(),
                    if (e.watched) "yes" else "no", iso(e.updatedAt)
                )
            )
        }
        return sb.toString()
    }

    /** A versioned JSON of the library + history (pretty-printed). */
    fun json(
        items: List<LibraryItem>,
        rows: List<ExportHistoryRow>,
        exportedAtMs: Long,
        appVersion: String,
    ): String {
        val root = buildJsonObject {
            put("app", "Lorverix")
            put("schema", SCHEMA)
            put("version", appVersion)
            put("exportedAt", iso(exportedAtMs))
            put("library", JsonArray(items.map {
                buildJsonObject {
                    put("type", it.type)
                    put("id", it.id)
                    put("title", it.name)
                    // A null year is written as JSON null, so the "year" key is always present.
                    put("year", JsonPrimitive(it.year))
                    put("genres", JsonArray(it.genres.map { g -> JsonPrimitive(g) }))
                    put("added", iso(it.addedAt))
                }
            }))
            put("history", JsonArray(rows.map { (e, titleName) ->
                buildJsonObject {
                    put("type", e.type)
                    put("id", e.titleId)
                    put("title", titleName)
                    // Unlike the CSV's blank cells, non-episodes have no season or episode keys at
                    // all.
                    if (e.isEpisode) { put("season", e.season); put("episode", e.episode) }
                    put("positionSeconds", e.positionMs / 1000)
                    put("durationSeconds", e.durationMs / 1000)
                    put("watched", e.watched)
                    put("updated", iso(e.updatedAt))
                }
            }))
        }
        // The serializer is passed explicitly, so the JsonObject tree is encoded as is.
        return pretty.encodeToString(JsonObject.serializer(), root)
    }
}
