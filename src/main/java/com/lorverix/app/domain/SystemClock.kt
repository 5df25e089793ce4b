package com.lorverix.app.domain

import java.util.TimeZone

/** Reads the device clock. */
object SystemClock : Clock {
    /**
     * Wall-clock time, which jumps if the device time is changed.
     */
    override fun nowMs(): Long = System.currentTimeMillis()

    // The device's *local* calendar day, not the UTC one.
    override fun todayEpochDay(): Long = IsoDate.epochDayOf(nowMs(), TimeZone.getDefault())
}
