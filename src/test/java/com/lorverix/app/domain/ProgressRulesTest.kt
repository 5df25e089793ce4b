package com.lorverix.app.domain

import com.lorverix.app.domain.model.PlaybackRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** When a title counts as started, in progress or watched, and where it resumes. */
class ProgressRulesTest {
    private val ref = PlaybackRef.episode("series", "tt1", "tt1:1:2", 1, 2)
    private val hour = 3_600_000L

    @Test
    fun ticksBecomeRowsThatResumeOrCountAsWatched() {
        val early = ProgressRules.applyUpdate(null, ref, 30_000, hour, now = 1)
        // Under a minute is not "started": no resume, not in progress.
        assertFalse(ProgressRules.isInProgress(early))
        assertNull(ProgressRules.resumePositionMs(early))

        val mid = ProgressRules.applyUpdate(early, ref, hour / 2, hour, now = 2)
        assertTrue(ProgressRules.isInProgress(mid))
        assertEquals(hour / 2, ProgressRules.resumePositionMs(mid))
        // A longer copy (>5 % off) resumes at the same fraction; rewind is capped at 30 s.
        assertEquals(2 * hour, ProgressRules.resumePositionMs(mid, newDurationMs = 4 * hour))
        assertEquals(hour / 2 - 30_000, ProgressRules.rewound(hour / 2, 45))

        // Crossing 90 % marks it watched and resets the resume point; a later rewatch tick keeps it watched.
        val done = ProgressRules.applyUpdate(mid, ref, (hour * 0.95).toLong(), hour, now = 3)
        assertTrue(done.watched)
        assertEquals(0, done.positionMs)
        val rewatch = ProgressRules.applyUpdate(done, ref, 120_000, 0, now = 4)
        assertTrue(rewatch.watched)
        assertEquals(hour, rewatch.durationMs)
        assertEquals("tt1:1:2" to (1 to 2), rewatch.videoId to (rewatch.season to rewatch.episode))

        // A user threshold is clamped to 80..98 %.
        assertTrue(ProgressRules.isCompleted((hour * 0.81).toLong(), hour, threshold = 0.5))
        assertFalse(ProgressRules.isCompleted((hour * 0.97).toLong(), hour, threshold = 1.0))
    }
}
