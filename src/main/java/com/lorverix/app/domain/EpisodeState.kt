package com.lorverix.app.domain

import com.lorverix.app.domain.model.Video

/**
 * A canonicalized episode: the raw [Video] plus explicit (season, episode) coordinates and
 * computed viewing state.
 *
 * [positionMs]/[durationMs] are milliseconds.
 */
data class EpisodeState(
    val video: Video,
    val season: Int,
    val episode: Int,
    val released: Boolean,
    val watched: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val inProgress: Boolean,
    val lastPlayedAt: Long,
) {
    val videoId: String get() = video.id

    /** Progress fraction in [0, 1]. */
    val fraction: Double get() = if (durationMs > 0) (positionMs.toDouble() / durationMs).coerceIn(0.0, 1.0) else 0.0

    val isSpecial: Boolean get() = season == 0

    /** True when the user has any mark or progress for this episode. */
    val hasProgress: Boolean get() = watched || positionMs > 0 || lastPlayedAt > 0
}
