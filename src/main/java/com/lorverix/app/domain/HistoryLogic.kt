package com.lorverix.app.domain

import com.lorverix.app.domain.model.ProgressEntry
import java.util.TimeZone

/**
 * Pure logic for the History section: which entries are shown, how to
 * describe a progress record, and how to bucket items by the local day
 * they were last touched.
 */
object HistoryLogic {

    /**
     * An entry is shown only if it was ever updated and is either watched
     * or has a position past zero.
     */
    fun isVisible(e: ProgressEntry): Boolean =
        e.updatedAt > 0L && (e.watched || e.positionMs > 0L)

    /** One status line: "Watched", a percentage when the duration is known, else the stop position. */
    fun statusLine(e: ProgressEntry): String = when {
        // Watched takes priority, so a finished entry never shows a percentage.
        e.watched -> "Watched"
        // toInt() truncates toward zero, so a fraction of 0.999 shows as "99% watched".
        e.durationMs > 0 -> "${(e.fraction * 100).toInt()}% watched"
        else -> "Stopped at ${clock(e.positionMs)}"
    }

    /**
     * Formats as h:mm:ss at one hour or more, otherwise m:ss. For example, 3_725_000 ms gives
     * "1:02:05" and 65_000 ms gives "1:05".
     */
    private fun clock(ms: Long): String {
        // A negative position is clamped to zero and shows as "0:00".
        val s = ms.coerceAtLeast(0) / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
               else "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Visible entries grouped into local-day buckets, newest day first, each
     * day's items newest first. `describe` resolves title, subtitle and poster
     * for the entry (or null to skip the row entirely).
     */
    fun group(
        entries: List<ProgressEntry>,
        todayEpochDay: Long,
        tz: TimeZone = TimeZone.getDefault(),
        describe: (ProgressEntry) -> Triple<String, String?, String?>?,
    ): List<HistoryDay> =
        entries.filter(::isVisible)
            .sortedByDescending { it.updatedAt }
            .mapNotNull { e ->
                describe(e)?.let { (title, subtitle, poster) ->
                    HistoryItem(e, title, subtitle, poster)
                }
            }
            .groupBy { IsoDate.epochDayOf(it.entry.updatedAt, tz) }
            .map { (day, items) -> HistoryDay(day, Ux.dayLabel(day, todayEpochDay), items) }
}
