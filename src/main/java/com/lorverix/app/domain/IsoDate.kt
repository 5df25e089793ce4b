package com.lorverix.app.domain

import java.util.TimeZone

object IsoDate {

    /**
     * Only a leading date is matched. Leading whitespace and any trailing time part are ignored,
     * and month and day may be one or two digits.
     */
    private val datePrefix = Regex("""^\s*(\d{4})-(\d{1,2})-(\d{1,2})""")

    /** The epoch day of a leading `YYYY-MM-DD` date, or null when there is none or it is out of range. */
    fun epochDay(s: String?): Long? {
        if (s == null) return null
        val g = datePrefix.find(s)?.destructured ?: return null
        val (y, m, d) = g
        val yi = y.toInt(); val mi = m.toInt(); val di = d.toInt()
        if (mi !in 1..12 || di !in 1..31) return null
        return daysFromCivil(yi, mi, di)
    }

    /** The local-day bucket an epoch-ms [nowMs] falls in (day granularity). */
    fun epochDayOf(nowMs: Long, tz: TimeZone): Long =
        Math.floorDiv(nowMs + tz.getOffset(nowMs), 86_400_000L)

    /** Days since 1970-01-01 in the proleptic Gregorian calendar. */
    fun daysFromCivil(year: Int, month: Int, day: Int): Long {
        // January and February count toward the previous year, so a leap day falls at the end of
        // the shifted year.
        val y = (if (month <= 2) year - 1 else year).toLong()
        // floorDiv keeps era and yoe correct for years before 0. yoe is always in 0..399.
        val era = Math.floorDiv(y, 400L); val yoe = y - era * 400
        val doy = (153L * ((month + 9) % 12) + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // 719_468 is the day count from 0000-03-01 to 1970-01-01. For example, (1970, 1, 1) gives
        // 0.
        return era * 146_097 + doe - 719_468
    }

    /** Has the title's premiere happened? Unknown/garbled dates count as released. */
    fun isReleased(released: String?, todayEpochDay: Long): Boolean {
        val d = epochDay(released) ?: return true // missing or garbled date counts as released
        return d <= todayEpochDay
    }
}
