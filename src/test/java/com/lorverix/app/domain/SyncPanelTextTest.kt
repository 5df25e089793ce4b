package com.lorverix.app.domain

import org.junit.Assert.assertEquals
import org.junit.Test

/** What the account panel says about sync. */
class SyncPanelTextTest {

    @Test
    fun statesInOrderOfPrecedence() {
        val now = 10_000_000L
        // Syncing outranks an earlier failure and is never a problem.
        assertEquals(
            SyncPanelText.Lines("Syncing now", "Checking your account for changes.", false),
            SyncPanelText.lines(true, "Server down", null, now, false, 0),
        )
        // A failure names itself first, then what is still waiting.
        assertEquals(
            SyncPanelText.Lines("Last sync failed", "Server down Changes are waiting to upload. 2 settings not yet uploaded.", true),
            SyncPanelText.lines(false, "Server down", now - 60_000, now, true, 2),
        )
        assertEquals(
            SyncPanelText.Lines("Synced 2 minutes ago", "1 setting not yet uploaded.", false),
            SyncPanelText.lines(false, null, now - 120_000, now, false, 1),
        )
        assertEquals(
            SyncPanelText.Lines("Not synced yet this session", "Tap Sync now to check your account.", false),
            SyncPanelText.lines(false, null, null, now, false, 0),
        )
    }
}
