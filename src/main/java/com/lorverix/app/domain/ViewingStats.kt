package com.lorverix.app.domain

/** Aggregated viewing activity, derived from local playback progress. */
data class ViewingStats(
    /** Cumulative time watched. */
    val watchedMs: Long = 0,
    val episodesFinished: Int = 0,
    val filmsFinished: Int = 0,
    /** Consecutive days with at least one play, counting back from today/yesterday. */
    val currentStreak: Int = 0,
    val bestStreak: Int = 0,
) {
    /**
     * Whole hours, truncated: 27,300,000 ms gives 7 here and 35 in minutes, shown as "7h 35m".
     */
    val hours: Int get() = (watchedMs / 3_600_000).toInt()
    val minutes: Int get() = ((watchedMs % 3_600_000) / 60_000).toInt()
    /**
     * Streaks are not checked here.
     */
    val isEmpty: Boolean get() = watchedMs == 0L && episodesFinished == 0 && filmsFinished == 0

    /** Compact watched duration, e.g. "7h 35m" or "42m". */
    fun duration(): String = if (hours > 0) "%dh %02dm".format(hours, minutes) else "${minutes}m"
}
