package com.lorverix.app.ui.player.logic

/**
 * Decides when playback progress should be reported. Reports at most once per [intervalMs] of
 * elapsed time, and reports a forced event unless it repeats the last reported position within
 * [FORCE_DEDUPE_MS].
 *
 * Pure: the caller passes `now`, so it is unit-testable without touching the clock.
 */
internal class ProgressThrottle(
    private val intervalMs: Long = 10_000L,
) {
    /**
     * Long.MIN_VALUE marks "nothing reported yet"; each check tests for it before subtracting,
     * since nowMs minus it would overflow.
     */
    private var lastAtMs = Long.MIN_VALUE
    private var lastPositionMs = -1L

    fun reset() {
        lastAtMs = Long.MIN_VALUE
        lastPositionMs = -1L
    }

    /**
     * Records [positionMs] at [nowMs] and returns whether it should be sent. Forced events report
     * unless they carry the last reported position within [FORCE_DEDUPE_MS] of it. Non-forced events
     * report only when the interval elapsed since the last REPORTED one; a rejected call does not
     * advance that clock.
     */
    fun shouldReport(nowMs: Long, positionMs: Long, force: Boolean): Boolean {
        // Negative positions are never reported and leave the state untouched.
        if (positionMs < 0) return false
        val first = lastAtMs == Long.MIN_VALUE
        // Against the last REPORTED time, not the last tick, so a stream of rejected calls cannot
        // defer the report forever.
        val due = first || nowMs - lastAtMs >= intervalMs
        if (force) {
            // Drops a forced event that repeats the last reported position right after it.
            if (!first && positionMs == lastPositionMs && nowMs - lastAtMs < FORCE_DEDUPE_MS) {
                return false
            }
        } else if (!due) {
            return false
        }
        // Only an accepted report moves the clock. With the 10 s default, calls at 0, 4 s and 9 s
        // report only at 0, and the next report comes at 10 s.
        lastAtMs = nowMs
        lastPositionMs = positionMs
        return true
    }

    private companion object {
        const val FORCE_DEDUPE_MS = 500L
    }
}
