package com.lorverix.app.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The download queue: how many start, what is evicted for space, pause/resume/fail. */
class DownloadLogicTest {
    private fun item(key: String, state: DownloadState, size: Long?, at: Long, got: Long = 0) =
        DownloadItem(key, key, size, state, got, at)

    @Test
    fun planStartsTheOldestQueuedWithinLimitAndCap() {
        val items = listOf(
            item("run", DownloadState.Running, 10, at = 1),
            item("q3", DownloadState.Queued, 10, at = 5),
            item("q1", DownloadState.Queued, 10, at = 2),
            item("q2", DownloadState.Queued, 10, at = 3),
            item("old", DownloadState.Done, 30, at = 0),
            item("newer", DownloadState.Done, 40, at = 4),
        )
        // One running, so one more may start: the oldest queued.
        assertEquals(listOf("q1"), DownloadLogic.plan(items).toStart.map { it.key })

        // 110 bytes against a cap of 80: the oldest finished one goes first, which is enough.
        val capped = DownloadLogic.plan(items, capBytes = 80)
        assertEquals(listOf("old"), capped.toEvict.map { it.key })
        assertNull(capped.refusedReason)

        // Even clearing all finished (20 left) misses a cap of 15: the newest queued is held back.
        val refused = DownloadLogic.plan(items.filter { it.key != "q2" && it.key != "q3" }, capBytes = 15)
        assertEquals(listOf("old", "newer"), refused.toEvict.map { it.key })
        assertEquals(emptyList<DownloadItem>(), refused.toStart)
        assertEquals("Not enough space even after clearing finished downloads.", refused.refusedReason)
    }

    @Test
    fun pauseResumeAndFailMoveOnlyTheRightStates() {
        var items = listOf(item("a", DownloadState.Running, 100, at = 1, got = 40), item("b", DownloadState.Done, 5, at = 0))
        items = DownloadLogic.pause(items, "a")
        assertEquals(DownloadState.Paused, items[0].state)
        assertEquals(items, DownloadLogic.pause(items, "b"))
        items = DownloadLogic.failed(items, "a", "The server answered 500.")
        assertEquals("The server answered 500.", items[0].error)
        items = DownloadLogic.resume(items, "a", nowMs = 9)
        assertEquals(Triple(DownloadState.Queued, 9L, null), Triple(items[0].state, items[0].queuedAt, items[0].error))
        assertEquals(0.4f, items[0].fraction)
        items = DownloadLogic.afterFinished(items, "a", atMs = 10)
        assertEquals(DownloadState.Done to 100L, items[0].state to items[0].downloadedBytes)
        assertEquals("2 finished", DownloadLogic.summary(items))
    }
}
