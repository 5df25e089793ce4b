package com.lorverix.app.domain

import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.Video
import com.lorverix.app.domain.sync.SyncLogic
import java.util.TimeZone

/**
 * Pure, dependency-free UI helpers:
 *
 *   - tile selection — [pickFeatured]
 *   - content-type chips — [typeFilters]/[matchesType]/[typeFilterLabel]
 *   - release agenda — [buildAgenda]
 *   - stream sort — [nextSort]/[sortStreams]
 *   - list splitter — [splitTop]
 *   - share link — [shareUrl]
 *   - ordered rows — [orderRows]/[moveKey]/[webCatalogKey]
 *   - browse suggest — [suggest]
 *
 * Everything here is pure data transformation with no Android imports.
 */
object Ux {

    /* ═════════════════════════════════════════════════════════════════
     * Tile selection.
     *
     * An unwatched title with art is preferred; watched ones are used
     * only when none of the unwatched ones has art.
     * ════════════════════════════════════════════════════════════════ */

    /** Pick the tiles to show from [items]: watched-filtered (unless no
     *  unwatched item has art) → dedup by id → art-required →
     *  score(background 2, description 1) desc → catalog order → take
     *  [n] (default 5). */
    fun pickFeatured(
        items: List<MetaPreview>,
        n: Int = 5,
        isWatched: (MetaPreview) -> Boolean = { false },
    ): List<MetaPreview> {
        data class Scored(val item: MetaPreview, val index: Int, val score: Int)

        val fresh = items.filterNot { isWatched(it) }
        // Watched items are used only when no unwatched item has art. In that case the whole list
        // is the pool, watched items included.
        val pool = if (fresh.any { it.artOk() }) fresh else items
        val seen = HashSet<String>()
        val scored = ArrayList<Scored>()
        for ((i, item) in pool.withIndex()) {
            // An item with an empty id is never shown.
            if (item.id.isEmpty() || item.id in seen) continue
            // The art check comes before the id is recorded. A copy without art therefore does not
            // block a later copy of the same id that has art.
            if (!item.artOk()) continue
            seen.add(item.id)
            // Example: background plus description scores 3, and poster plus description scores 1.
            // Equal scores keep the catalog order through the index.
            val score = (if (!item.background.isNullOrBlank()) 2 else 0) +
                (if (!item.description.isNullOrBlank()) 1 else 0)
            scored.add(Scored(item, i, score))
        }
        return scored
            .sortedWith(compareByDescending<Scored> { it.score }.thenBy { it.index })
            .take(n)
            .map { it.item }
    }

    private fun MetaPreview.artOk(): Boolean =
        !background.isNullOrBlank() || !poster.isNullOrBlank()

    /* ═════════════════════════════════════════════════════════════════
     * Content-type chips.
     * ════════════════════════════════════════════════════════════════ */

    /** Content-type filter chips, ordered `All`, then `Movies`, then
     *  `Series`, then any other non-empty type from [types]. The
     *  all / movie / series trio is always present. */
    fun typeFilters(types: Collection<String>): List<String> {
        val core = listOf("all", "movie", "series")
        // Drops empty strings and any repeat of a core type. A repeated extra keeps its first
        // position.
        val extra = types.filter { it.isNotEmpty() && it !in core }.distinct()
        return core + extra
    }

    /** Whether an item's [type] passes a selected content-type
     *  [filter]. `null` / `"all"` (or empty) means "no restriction". */
    fun matchesType(type: String, filter: String?): Boolean =
        filter.isNullOrEmpty() || filter == "all" || type == filter

    /** Human label for a content-type chip.
     *  `movie` → "Movies", `series` → "Series", `all` → "All", empty →
     *  "Other"; anything else passes through capitalised. */
    fun typeFilterLabel(t: String): String = when (t) {
        "movie" -> "Movies"
        "series" -> "Series"
        "all" -> "All"
        "" -> "Other"
        else -> t.replaceFirstChar { it.uppercase() }
    }

    /* ═════════════════════════════════════════════════════════════════
     * Release agenda. Episode air dates inside
     * [today-pastDays, today+futureDays] grouped by calendar day, split
     * into an ascending "Upcoming" list and a descending "Recently aired"
     * list.
     *
     * Calendar-day arithmetic is pure integer math over epoch DAYS, so
     * no java.time / Date / Calendar API is needed.
     * ════════════════════════════════════════════════════════════════ */

    /** Normalize a leniently-formatted `videos[].released` into the
     *  epoch-day of the date the episode airs. A bare "YYYY-MM-DD"
     *  (optionally `T00:00:00(.0..)(Z|+00:00)`) IS its own calendar date;
     *  any other parseable instant is projected to its wall-clock date
     *  in [tz]. `null`/blank → null. */
    fun releaseDay(released: String?, tz: TimeZone = TimeZone.getDefault()): Long? {
        val s = released?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (dateOnly.matches(s)) return IsoDate.epochDay(s)
        SyncLogic.parseIsoMs(s)?.let { return IsoDate.epochDayOf(it, tz) }
        // Last attempt when the string is not a parseable instant. A null result here drops the
        // episode from the agenda.
        return IsoDate.epochDay(s)
    }

    /**
     * A date with no time, or exactly midnight UTC, is taken as the calendar date itself.
     * Projecting it into a zone west of UTC would move it to the previous day.
     */
    private val dateOnly = Regex("""^\d{4}-\d{2}-\d{2}(T00:00:00(\.0+)?(Z|\+00:00))?$""")

    /**
     * The list starts at Thu because epoch day 0 was a Thursday. floorMod maps day -1 to index 6,
     * "Wed".
     */
    private val weekdays = listOf("Thu", "Fri", "Sat", "Sun", "Mon", "Tue", "Wed")

    private val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /** (year, month 1..12, day 1..31) of the civil date [epochDay] days
     *  after 1970-01-01. */
    fun civil(epochDay: Long): Triple<Int, Int, Int> {
        // Shifting by 719468 days makes day 0 fall on 0000-03-01, so each computed year runs March
        // to February and the leap day is its last day. Epoch day 0 gives z = 719468 and comes out
        // as (1970, 1, 1).
        val z = epochDay + 719468
        // An era is one 400-year Gregorian cycle of 146097 days. floorDiv keeps days before 1970
        // in the correct, earlier era.
        val era = Math.floorDiv(z, 146097L)
        val doe = z - 146097 * era
        // Year of era, 0..399. The small terms remove the leap days counted so far in the cycle.
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val y = era * 400 + yoe
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        // Month index counted from March = 0. The 153-day span covers five months of 31, 30, 31,
        // 30 and 31 days.
        val mp = (5 * doy + 2) / 153
        val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
        val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
        // January and February belong to the next civil year, because the computed year starts in
        // March.
        return Triple((if (m <= 2) y + 1 else y).toInt(), m, d)
    }

    /** Short weekday name; epoch day 0 (1970-01-01) was a Thursday. */
    fun weekdayShort(epochDay: Long): String = weekdays[Math.floorMod(epochDay, 7L).toInt()]

    fun monthShort(epochDay: Long): String = months[civil(epochDay).second - 1]

    fun dayOfMonth(epochDay: Long): Int = civil(epochDay).third

    /** "Yesterday" / "Today" / "Tomorrow", else e.g. "Thu, May 14". */
    fun dayLabel(day: Long, today: Long): String = when (dayDiff(day, today)) {
        -1 -> "Yesterday"
        0 -> "Today"
        1 -> "Tomorrow"
        else -> weekdayShort(day) + ", " + monthShort(day) + " " + dayOfMonth(day)
    }

    /** One aired/airing episode in the agenda. */
    data class AgendaItem(
        val mediaId: String,
        val type: String,
        val name: String,
        val poster: String?,
        val video: Video,
        val season: Int,
        val episode: Int,
        /** days from today: 0 = today, 1 = tomorrow, -1 = yesterday */
        val diff: Int,
    )

    /** A calendar-day bucket. [epochDay] is the whole-day offset from the
     *  1970-01-01 anchor; [label] comes from [dayLabel]. */
    data class AgendaDay(
        val epochDay: Long,
        /** whole days from today; negative = already aired */
        val diff: Int,
        val label: String,
        val items: List<AgendaItem>,
    )

    /** The agenda: ascending [upcoming], descending [recent], plus the
     *  watchlist scope counts. */
    data class Agenda(
        val upcoming: List<AgendaDay>,
        val recent: List<AgendaDay>,
        /** watchlist series considered */
        val series: Int,
        /** series whose meta was available this pass (metaFor non-null) */
        val tracked: Int,
    )

    /** Minimal meta shape the agenda needs: title/poster fallbacks plus
     *  the episode list. */
    data class AgendaMeta(
        val name: String?,
        val poster: String?,
        val videos: List<Video>,
    )

    /** One watchlist series to consider. */
    data class SeriesRef(
        val id: String,
        val type: String,
        val name: String,
        val poster: String?,
    )

    /** Whole days from [today] to [day]. */
    fun dayDiff(day: Long, today: Long): Int = (day - today).toInt()

    /** Build the agenda: scope to the watchlist's series
     *  (type "series" or untyped), look up [metaFor] for each, keep
     *  dated episodes (season 0 only when it has a release date) inside
     *  [-pastDays, +futureDays], group by air-day. Title fallback: meta
     *  name → series name → id; episode numbers come from
     *  EpisodeLogic.numbered. [metaFor] is keyed by [SeriesRef.id]. */
    fun buildAgenda(
        series: List<SeriesRef>,
        metaFor: (String) -> AgendaMeta?,
        today: Long,
        pastDays: Int = 7,
        futureDays: Int = 120,
        tz: TimeZone = TimeZone.getDefault(),
    ): Agenda {
        val byDay = linkedMapOf<Long, MutableList<AgendaItem>>()
        var tracked = 0
        for (s in series) {
            if (s.type.isNotEmpty() && s.type != "series") continue
            val meta = metaFor(s.id) ?: continue
            tracked++
            for (v in EpisodeLogic.numbered(meta.videos)) {
                val se = v.season ?: continue
                val ep = v.episode ?: continue
                if (se == 0 && v.released.isNullOrBlank()) continue // S0
                val day = releaseDay(v.released, tz) ?: continue
                val diff = dayDiff(day, today)
                // Both bounds are inclusive. With pastDays 7, an episode at diff -7 is kept and
                // one at -8 is dropped.
                if (diff < -pastDays || diff > futureDays) continue
                byDay.getOrPut(day) { mutableListOf() }.add(
                    AgendaItem(
                        mediaId = s.id,
                        type = s.type,
                        name = meta.name?.takeIf { it.isNotBlank() } ?: s.name.ifBlank { s.id },
                        poster = meta.poster ?: s.poster,
                        video = v,
                        season = se,
                        episode = ep,
                        diff = diff,
                    ),
                )
            }
        }
        /**
         * Within a day, names sort case-insensitively, then season, then episode.
         */
        val itemCmp = compareBy<AgendaItem, String>(String.CASE_INSENSITIVE_ORDER) { it.name }
            .thenBy { it.season }
            .thenBy { it.episode }
        val days = byDay.map { (day, items) ->
            AgendaDay(day, dayDiff(day, today), dayLabel(day, today), items.sortedWith(itemCmp))
        }
        return Agenda(
            upcoming = days.filter { it.diff >= 0 }.sortedBy { it.diff },
            recent = days.filter { it.diff < 0 }.sortedByDescending { it.diff },
            series = series.count { it.type.isEmpty() || it.type == "series" },
            tracked = tracked,
        )
    }

    /** Air-day caption relative to today. */
    fun airStatus(diff: Int): String = when {
        diff == 0 -> "Airs today"
        diff == 1 -> "Airs tomorrow"
        diff > 1 -> "In $diff days"
        diff == -1 -> "Aired yesterday"
        else -> "Aired ${-diff} days ago"
    }

    /* ═════════════════════════════════════════════════════════════════
     * Stream sort: usability first (except for Source), then the chosen
     * key, then the original order as the final tie-break.
     * ════════════════════════════════════════════════════════════════ */

    enum class SortKey(val label: String, val defaultDesc: Boolean) {
        Quality("Quality", true),
        QualityThenSize("Quality + size", true),
        Size("Size", true),
        Source("Source", false),
    }

    data class Sort(val key: SortKey, val desc: Boolean)

    /** Clicking the active key toggles direction; clicking another snaps
     *  to that key's default. */
    fun nextSort(cur: Sort?, key: SortKey): Sort =
        if (cur != null && cur.key == key) Sort(key, !cur.desc) else Sort(key, key.defaultDesc)

    /** Stable sort of streams (or anything riding with them). Rank
     *  sorts are always usability-first; [sort] direction flips only the
     *  key comparison; the final tie-break keeps the original order. */
    fun <T> sortStreams(
        list: List<T>,
        sort: Sort,
        usability: (T) -> Int,
        quality: (T) -> Int,
        size: (T) -> Long,
        source: (T) -> String,
    ): List<T> {
        val descending = sort.desc
        /**
         * Each item carries its original index so equal items keep their input order.
         */
        return list.withIndex().sortedWith { a, b ->
            if (sort.key != SortKey.Source) {
                val u = usability(a.value).compareTo(usability(b.value))
                if (u != 0) return@sortedWith u
            }
            val c = when (sort.key) {
                SortKey.Quality -> quality(a.value).compareTo(quality(b.value))
                SortKey.QualityThenSize -> {
                    val q = quality(a.value).compareTo(quality(b.value))
                    if (q != 0) q else size(a.value).compareTo(size(b.value))
                }
                SortKey.Size -> size(a.value).compareTo(size(b.value))
                SortKey.Source -> source(a.value).lowercase()
                    .compareTo(source(b.value).lowercase())
            }
            // Direction flips only the key comparison. The index tie-break always stays ascending,
            // so the sort is stable both ways.
            if (c != 0) c * (if (descending) -1 else 1) else a.index.compareTo(b.index)
        }.map { it.value }
    }

    /* ═════════════════════════════════════════════════════════════════
     * List splitter.
     * ════════════════════════════════════════════════════════════════ */

    /** The first [n] items and the rest. When at most one item would be
     *  left over, everything stays in [top]. */
    data class Split<T>(val top: List<T>, val rest: List<T>)

    /**
     * With n = 5, six items all stay in top, while seven split 5 / 2. The rest list never holds a
     * single item.
     */
    fun <T> splitTop(list: List<T>, n: Int = 5): Split<T> =
        if (list.size <= n + 1) Split(list, emptyList())
        else Split(list.take(n), list.drop(n))

    /* ═════════════════════════════════════════════════════════════════
     * Share link.
     * ════════════════════════════════════════════════════════════════ */

    /** Deep link in the hash route form (`{base}#/title/{type}/{id}`);
     *  a missing or empty [type] becomes "movie". */
    fun shareUrl(origin: String, type: String?, id: String, base: String = "/watch"): String =
        origin.trimEnd('/') + base +
            "#/title/" + enc(type?.takeIf { it.isNotEmpty() } ?: "movie") +
            "/" + enc(id)

    /** encodeURIComponent equivalent: unreserved marks and ASCII alnum pass
     *  through, everything else is UTF-8 percent-encoded. */
    fun enc(s: String): String {
        val sb = StringBuilder()
        val unreserved = "-_.!~*'()"
        // Works byte by byte, so a non-ASCII character becomes its UTF-8 sequence. For example, é
        // becomes %C3%A9 and a space becomes %20.
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xff
            val ch = c.toChar()
            // The c < 128 check is needed because bytes at 128 and above turn into Latin-1 chars,
            // and some of those count as letters.
            if ((ch.isLetterOrDigit() && c < 128) || ch in unreserved) {
                sb.append(ch)
            } else {
                sb.append('%')
                sb.append("0123456789ABCDEF"[c shr 4])
                sb.append("0123456789ABCDEF"[c and 0xf])
            }
        }
        return sb.toString()
    }

    /* ═════════════════════════════════════════════════════════════════
     * Ordered rows: a list with a custom order is a projection over a
     * saved ledger of ids. Rows missing from the ledger sort after all
     * known ones, keeping their current relative order.
     * ════════════════════════════════════════════════════════════════ */

    /** Stable copy of [rows] ordered by the saved id ledger [order]. */
    fun <T> orderRows(rows: List<T>, order: List<String>, key: (T) -> String): List<T> {
        // If an id appears twice in the ledger, its last position wins.
        val pos = order.withIndex().associate { (i, id) -> id to i }
        return rows.withIndex().sortedWith(
            compareBy<IndexedValue<T>> { pos[key(it.value)] ?: Int.MAX_VALUE }
                .thenBy { it.index },
        ).map { it.value }
    }

    /** Move [key] by [delta] positions within [displayKeys] by swapping
     *  it with its target and return the new ledger. An unknown key or an
     *  out-of-range target is a no-op. */
    fun moveKey(displayKeys: List<String>, key: String, delta: Int): List<String> {
        val keys = displayKeys.toMutableList()
        val i = keys.indexOf(key)
        val t = i + delta
        if (i < 0 || t < 0 || t >= keys.size) return keys
        // Swaps in place on the copy, so displayKeys is not changed. For example, [a, b, c] with c
        // and delta -1 gives [a, c, b].
        keys[i] = keys[t].also { keys[t] = keys[i] }
        return keys
    }

    /** Ledger key of a catalog: `{manifestUrl}#{type}/{catalogId}`. */
    fun webCatalogKey(manifestUrl: String, type: String, catalogId: String): String =
        "$manifestUrl#$type/$catalogId"

    /* ═════════════════════════════════════════════════════════════════
     * Browse suggest: prefix match outranks substring; duplicates
     * collapse; the exact query never echoes back.
     * ════════════════════════════════════════════════════════════════ */

    /** Rank [pools] (tag lists) against [q]: prefix beats
     *  word-boundary substring beats mid-word substring, then
     *  first-encounter order; dedup case-insensitively (first spelling
     *  wins); the exact q never echoes. */
    fun suggest(q: String, pools: List<List<String>>, limit: Int = 6): List<String> {
        data class Hit(val s: String, val rank: Int, val order: Int)

        val needle = q.trim().lowercase()
        if (needle.isEmpty()) return emptyList()
        val seen = HashSet<String>()
        val hits = ArrayList<Hit>()
        var order = 0
        for (pool in pools) {
            for (tag in pool) {
                val t = tag.trim()
                val lc = t.lowercase()
                // An exact match is skipped but not recorded, so it never suppresses anything
                // else. A tag that does not contain the needle is not recorded either.
                if (t.isEmpty() || lc == needle || lc in seen) continue
                val at = lc.indexOf(needle)
                if (at >= 0) {
                    seen.add(lc)
                    val rank = when {
                        at == 0 -> 0
                        // The index at is at least 1 here, so reading the char before the match is
                        // in range.
                        lc[at - 1].isWhitespace() || lc[at - 1] == '-' || lc[at - 1] == ':' -> 1
                        else -> 2
                    }
                    // The order counter runs across all pools, so when ranks tie, tags from
                    // earlier pools come first.
                    hits.add(Hit(t, rank, order++))
                }
            }
        }
        return hits.sortedWith(compareBy<Hit> { it.rank }.thenBy { it.order }).take(limit).map { it.s }
    }
}
