package com.lorverix.app.domain.model

/**
 * One playback's last-known position. For movies season/episode are [NO_EPISODE];
 * for episodes [titleId] is the series id and [videoId] is the episode's video id.
 */
data class ProgressEntry(
    val type: String,
    val titleId: String,
    val season: Int,
    val episode: Int,
    val videoId: String,
    val positionMs: Long,
    val durationMs: Long,
    val watched: Boolean,
    val updatedAt: Long,
    val streamHint: String? = null
) {
    /**
     * Both coordinates must differ from NO_EPISODE; an entry with only one of them set counts as a
     * movie.
     */
    val isEpisode: Boolean get() = season != NO_EPISODE && episode != NO_EPISODE

    /** 0..1; 0 when duration unknown. */
    val fraction: Double
        get() = if (durationMs > 0) (positionMs.toDouble() / durationMs).coerceIn(0.0, 1.0) else 0.0

    /**
     * Never negative: a position of 95000 ms against a duration of 90000 ms gives 0, as does an
     * unknown duration of 0.
     */
    val remainingMs: Long get() = (durationMs - positionMs).coerceAtLeast(0)

    companion object {
        /** Sentinel for "no episode coordinates" (movies). */
        const val NO_EPISODE = -1
    }
}
