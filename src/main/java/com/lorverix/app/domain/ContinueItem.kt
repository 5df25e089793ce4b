package com.lorverix.app.domain

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * One card in the 继续观看 carousel. A still-playing item (InProgress) carries the
 * resume point + remaining time; an item whose episode already finished (UpNext)
 * is just the next episode to watch and has no progress.
 */
data class ContinueItem(
    val type: String,
    val titleId: String,
    val kind: ContinueKind,
    val videoId: String,
    val season: Int?,
    val episode: Int?,
    /** Saved resume position within [videoId], or 0 for UpNext. */
    val positionMs: Long,
    /** Duration of [videoId], or 0 for UpNext. */
    val durationMs: Long,
    /** Recency key — the newest updatedAt across the title's progress entries. */
    val lastPlayedAt: Long,
    // optional display metadata
    val title: String? = null,
    /** Display title of the episode the UpNext item refers to. */
    val episodeTitle: String? = null,
    val poster: String? = null,
    val thumbnail: String? = null,
) {
    /**
     * Share of [videoId] watched, clamped to 0..1, so a position past the duration reads as 1. It
     * is 0 when no duration is known, which always holds for UpNext. For example, 30000 of 120000
     * ms gives 0.25.
     */
    val fraction: Double
        get() = if (durationMs > 0) (positionMs.toDouble() / durationMs).coerceIn(0.0, 1.0) else 0.0

    /** ms left in [videoId]; 0 for UpNext; only meaningful when a duration is known. */
    val remainingMs: Long
        get() = if (kind == ContinueKind.UpNext) 0L else (durationMs - positionMs).coerceAtLeast(0L)

    /**
     * One card per title, so all episodes of a title share this key.
     */
    val key: String
        get() = "$type:$titleId"
}
