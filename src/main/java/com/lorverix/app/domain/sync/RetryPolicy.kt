package com.lorverix.app.domain.sync

/**
 * Backoff schedule for retrying failed sync pushes: doubles per attempt, capped at
 * [MAX_DELAY_MS].
 */
public object RetryPolicy {
    public const val FIRST_DELAY_MS: Long = 30_000L
    public const val MIN_DELAY_MS: Long = 5_000L
    public const val MAX_DELAY_MS: Long = 15 * 60_000L
    public const val MAX_DOUBLINGS: Int = 5

    /**
     * A server-provided `Retry-After` (seconds) overrides the backoff, but is still clamped
     * to the same band, so a server sending `Retry-After: 86400` can't park a push for a day.
     */
    public fun nextDelay(attempt: Int, retryAfterSec: Int? = null): Long =
        if (retryAfterSec != null && retryAfterSec > 0) {
            (retryAfterSec * 1_000L).coerceIn(MIN_DELAY_MS, MAX_DELAY_MS)
        } else {
            (FIRST_DELAY_MS shl attempt.coerceIn(0, MAX_DOUBLINGS)).coerceAtMost(MAX_DELAY_MS)
        }

    /** A transport failure (`http == 0`), a timeout, a 5xx, or a 429 is worth retrying.
     * Any other status is not. */
    public fun isRetryable(http: Int): Boolean =
        http == 0 || http == 408 || http == 429 || http >= 500
}
