/*
 * Stores the subtitle delay atomically in microseconds, and delayMs converts it by 1000 in each
 * direction.
 */
package com.lorverix.app.ui.player

import java.util.concurrent.atomic.AtomicLong

class SubtitleDelayHolder {
    private val us = AtomicLong(0L)
    /**
     * Reads truncate toward zero, so setting 250 stores 250000 and reads back 250.
     */
    var delayMs: Long
        get() = us.get() / 1000
        set(v) = us.set(v * 1000)
    internal fun delayUs(): Long = us.get()
}
