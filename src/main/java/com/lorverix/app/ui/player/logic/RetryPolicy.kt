package com.lorverix.app.ui.player.logic

/**
 * A bounded retry schedule for playback failures: a finite number of attempts, each after a
 * growing delay. Returns null once the schedule is spent.
 */
class RetryPolicy(private val delaysMs: List<Long> = listOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L)) {
    val maxAttempts: Int get() = delaysMs.size

    /**
     * attempt is zero-based. With the default schedule, attempt 0 waits 1 s and attempt 4 waits 15
     * s. Attempt 5 or a negative one gives null.
     */
    fun delayFor(attempt: Int): Long? = delaysMs.getOrNull(attempt)

    /** Total time the schedule can take before giving up, assuming each attempt waits its full delay. */
    val totalBudgetMs: Long get() = delaysMs.sum()
}
