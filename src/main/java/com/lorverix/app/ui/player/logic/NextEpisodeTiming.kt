package com.lorverix.app.ui.player.logic

/**
 * Pure timing rules for the player "up next" next-episode surface. All inputs
 * are player/episode state and the result is a [Phase] the screen renders —
 * just window math over `(position, duration)`.
 */
object NextEpisodeTiming {

  /** Show the offer once the remaining time is at or under this many ms. */
  const val OFFER_WINDOW_MS: Long = 45_000

  /** Default auto-play countdown length in ms. */
  const val COUNTDOWN_MS: Long = 10_000

  /** Don't surface anything for titles shorter than this (3 min). */
  private const val MIN_DURATION_MS: Long = 3 * 60_000

  sealed interface Phase {
    /** No prompt — no next episode, dismissed, or too early/short. */
    data object Hidden : Phase

    /** Prompt visible; user picks. Auto-play off, or still outside the countdown window. */
    data object Offer : Phase

    /** Auto-play on and inside the countdown window; [secondsLeft] is rounded up, never below 0. */
    data class Countdown(val secondsLeft: Int) : Phase
  }

  /**
   * Compute the offer phase. [countdownMs] defaults to [COUNTDOWN_MS] and is
   * clamped to 1 s..[OFFER_WINDOW_MS]. Hidden when: no [hasNext], the user
   * [dismissed] it, the title is shorter than [MIN_DURATION_MS], the position
   * is negative, we're not yet past the halfway point, or more than
   * [OFFER_WINDOW_MS] remain.
   */
  fun phase(
    positionMs: Long,
    durationMs: Long,
    hasNext: Boolean,
    dismissed: Boolean,
    autoPlay: Boolean,
    countdownMs: Long = COUNTDOWN_MS,
  ): Phase {
    // Clamped so the countdown always fits inside the offer window, e.g. 0 → 1 000 and 60 000 → 45
    // 000.
    val countdown = countdownMs.coerceIn(1_000, OFFER_WINDOW_MS)
    if (!hasNext || dismissed || durationMs < MIN_DURATION_MS || positionMs < 0L) {
      return Phase.Hidden
    }
    // Negative once the position passes the duration; the countdown branch then clamps the seconds
    // to 0.
    val remaining = durationMs - positionMs
    // Only in the tail (past the halfway mark) and within the offer window.
    if (remaining > OFFER_WINDOW_MS || positionMs < durationMs / 2) return Phase.Hidden
    return if (autoPlay && remaining <= countdown) {
      // Whole seconds left, rounded up and capped to the countdown length.
      val secs = ((remaining + 999) / 1000).toInt().coerceIn(0, (countdown / 1000).toInt())
      Phase.Countdown(secs)
    } else {
      Phase.Offer
    }
  }
}
