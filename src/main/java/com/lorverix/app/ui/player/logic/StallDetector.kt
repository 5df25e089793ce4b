package com.lorverix.app.ui.player.logic

/**
 * Offers the buffering rescue exactly once per stall, once waiting has lasted [thresholdMs].
 * Re-arms after waiting ends. Pure on (nowMs, waiting).
 */
internal class StallDetector(private val thresholdMs: Long = 15_000L) {
    private var since = -1L
    private var offered = false

    /** Feed once per tick. Returns true exactly once, on the tick the sustained stall is first seen. */
    fun tick(nowMs: Long, waiting: Boolean): Boolean {
        if (!waiting) {
            since = -1L
            // Any non-waiting tick re-arms, so the next stall is offered again.
            offered = false
            return false
        }
        // since holds the first waiting tick. With the 15 s threshold, waiting from 2_000 fires on
        // the first tick at or after 17_000.
        if (since < 0) since = nowMs
        return if (!offered && nowMs - since >= thresholdMs) {
            offered = true
            true
        } else {
            false
        }
    }

    fun reset() {
        since = -1
        offered = false
    }
}
