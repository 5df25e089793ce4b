package com.lorverix.app.ui.player.logic

/**
 * A tiny pause-only sleep timer. It does not hold the player: [tick] reports whether the
 * pause condition was met and the caller is expected to pause. This keeps the expiry logic
 * pure (driven by injected timestamps) and therefore unit-testable, and lets the timer clear
 * its own armed state on expiry.
 */
class SleepTimer {
    private var choice: SleepChoice? = null
    private var deadlineMs: Long = 0L

    val active: SleepChoice? get() = choice

    /** Arms the timer from [nowMs]. */
    fun start(c: SleepChoice, nowMs: Long) {
        choice = c
        // The Long literal makes the multiply happen in Long, so large minute counts cannot
        // overflow Int. Minutes(15) at nowMs 1_000 gives a deadline of 901_000; EndOfEpisode never
        // reads the deadline.
        deadlineMs = if (c is SleepChoice.Minutes) nowMs + c.minutes * 60_000L else 0L
    }

    fun cancel() {
        // deadlineMs keeps its old value, which is harmless because every read checks choice
        // first.
        choice = null
    }

    /**
     * Evaluates the timer. Returns true exactly once, when the pause should fire; the caller
     * should then pause and the timer clears itself. [positionMs]/[durationMs] are only
     * consulted for [SleepChoice.EndOfEpisode]. A duration of zero or less means "not known
     * yet" and never triggers.
     */
    fun tick(nowMs: Long, positionMs: Long, durationMs: Long): Boolean {
        val c = choice ?: return false
        val firing = when (c) {
            is SleepChoice.Minutes -> nowMs >= deadlineMs
            // With durationMs 3_600_000 this fires once position reaches 3_599_000; a position
            // past the duration also fires.
            SleepChoice.EndOfEpisode ->
                durationMs > 0L && durationMs - positionMs <= END_EPSILON_MS
        }
        // Clearing here makes the true result one-shot: later ticks return false until start is
        // called again.
        if (firing) choice = null
        return firing
    }

    /** Minutes-mode countdown remaining; null for end-of-episode or when unarmed. */
    fun remainingMs(nowMs: Long): Long? =
        (choice as? SleepChoice.Minutes)?.let { (deadlineMs - nowMs).coerceAtLeast(0L) }

    companion object {
        /** Fixed durations offered in the menu, plus the episode-end option. */
        val Choices: List<SleepChoice> = listOf(
            SleepChoice.Minutes(15),
            SleepChoice.Minutes(30),
            SleepChoice.Minutes(60),
            SleepChoice.EndOfEpisode,
        )

        /**
         * The status line for an armed timer, with the live countdown in minutes mode. Null when
         * unarmed, or in minutes mode when no remaining time is given.
         */
        fun status(active: SleepChoice?, remainingMs: Long?): String? = when (active) {
            // A minutes timer at zero remaining still shows "Sleep in 0:00"; only a null remaining
            // time gives null.
            null -> null
            is SleepChoice.EndOfEpisode -> "Sleep at end of episode"
            else ->
                if (remainingMs != null) "Sleep in ${TimeFormat.clock(remainingMs)}" else null
        }

        fun label(c: SleepChoice): String = when (c) {
            is SleepChoice.Minutes -> "${c.minutes} min"
            SleepChoice.EndOfEpisode -> "End of episode"
        }

        /** Treats "within a second of the end" as the end, since exact equality never lands. */
        private const val END_EPSILON_MS = 1_000L
    }
}
