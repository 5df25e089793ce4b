package com.lorverix.app.domain

import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.domain.model.ProgressEntry

import kotlin.math.abs

/**
 * Watch-progress and completion rules.
 */
object ProgressRules {
    /**
     * Thresholds are fractions of duration; DEFAULT sits inside [MIN, MAX], so clamping leaves it
     * unchanged.
     */
    const val DEFAULT_THRESHOLD = 0.90
    const val MIN_THRESHOLD = 0.80
    const val MAX_THRESHOLD = 0.98

    /** "Started" guard (in-progress): ignore the first 60 s. */
    const val NOT_STARTED_MS = 60_000L
    /**
     * Both guards must hold. At 61 s, a 10-minute item is 10% in and started, but a 3-hour item is
     * about 0.56% in and not started.
     */
    const val NOT_STARTED_FRACTION = 0.03

    /** Clamp a user threshold to the safe [MIN, MAX] band. */
    fun clampThreshold(t: Double): Double = t.coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)

    /** True once the position crosses the completion threshold. */
    fun isCompleted(positionMs: Long, durationMs: Long, threshold: Double = DEFAULT_THRESHOLD): Boolean =
        durationMs > 0 && positionMs >= durationMs * clampThreshold(threshold)

    /** "Started-but-unfinished" gate — the position/fraction has moved off ~0. */
    fun isStarted(e: ProgressEntry): Boolean = e.positionMs >= NOT_STARTED_MS && e.fraction >= NOT_STARTED_FRACTION

    /** In-progress: started but not yet complete. */
    fun isInProgress(e: ProgressEntry, threshold: Double = DEFAULT_THRESHOLD): Boolean =
        isStarted(e) && !isCompleted(e.positionMs, e.durationMs, threshold)

    /**
     * The position to seek to on resume, or null when nothing meaningful should resume:
     * <= 0, not started (fraction < 3%) or already completed.
     * [newDurationMs] re-scales the saved position onto a newly-resolved duration (fraction when the
     * duration gap exceeds 5%, else the raw position), clamped to the new duration.
     */
    fun resumePositionMs(
        e: ProgressEntry,
        newDurationMs: Long? = null,
        threshold: Double = DEFAULT_THRESHOLD,
    ): Long? {
        if (e.positionMs <= 0) return null
        // With no known duration, completion can't be judged, so the raw position is returned.
        if (e.durationMs <= 0) return e.positionMs
        if (e.fraction < NOT_STARTED_FRACTION) return null
        if (isCompleted(e.positionMs, e.durationMs, threshold)) return null
        if (newDurationMs != null) {
            if (newDurationMs <= 0) return e.positionMs
            // Example: 1,800,000 of 3,600,000 (0.5). A new duration of 4,000,000 is an 11% gap, so
            // resume is 2,000,000. A new duration of 3,700,000 is under 5%, so it keeps 1,800,000.
            val rel = abs(newDurationMs - e.durationMs).toDouble() / e.durationMs
            val pos = if (rel > 0.05) (e.fraction * newDurationMs).toLong() else e.positionMs
            return pos.coerceIn(0, newDurationMs)
        }
        return e.positionMs
    }

    /** Rewind-on-resume rule, given an ALREADY-computed resume position. */
    fun rewound(resumeMs: Long?, rewindSec: Int): Long {
        val pos = resumeMs ?: return 0
        if (pos <= 0) return 0
        // Rewind is capped at 30 s and never goes below 0. For example, 10,000 ms with rewindSec
        // 15 gives 0.
        return (pos - rewindSec.coerceIn(0, 30) * 1000L).coerceAtLeast(0)
    }

    /**
     * Compute the next persisted progress row from a player tick. A completed position resets
     * resume to 0 but keeps `watched` sticky. [streamHint] defaults to the existing entry's hint.
     */
    fun applyUpdate(
        existing: ProgressEntry?,
        ref: PlaybackRef,
        positionMs: Long,
        durationMs: Long,
        now: Long,
        threshold: Double = DEFAULT_THRESHOLD,
        streamHint: String? = existing?.streamHint,
    ): ProgressEntry {
        // With unknown duration, only negative positions are corrected.
        val pos = if (durationMs > 0) positionMs.coerceIn(0, durationMs) else positionMs.coerceAtLeast(0)
        val dur = durationMs.coerceAtLeast(0)
        // Completion is judged on the clamped position, and a completed tick stores position 0.
        val completed = isCompleted(pos, dur, threshold)
        // A zero duration keeps the previously stored one. Once watched is true it never reverts.
        return ProgressEntry(
            type = ref.type,
            titleId = ref.titleId,
            season = ref.season,
            episode = ref.episode,
            videoId = ref.videoId,
            positionMs = if (completed) 0 else pos,
            durationMs = if (dur > 0) dur else (existing?.durationMs ?: 0),
            watched = completed || (existing?.watched == true),
            updatedAt = now,
            streamHint = streamHint,
        )
    }
}
