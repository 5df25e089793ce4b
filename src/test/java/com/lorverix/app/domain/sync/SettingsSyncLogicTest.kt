package com.lorverix.app.domain.sync

import org.junit.Assert.assertEquals
import org.junit.Test

/** How a settings sync round ends when the user edits during it. */
class SettingsSyncLogicTest {

    @Test
    fun editsDuringTheRoundSurviveAndStayDirty() {
        val snapshot = SyncedSettings.DEFAULT.copy(accent = "gold")
        val merged = snapshot.copy(fontScale = "l", hero = false)
        // The user changed the accent while the round ran.
        val live = snapshot.copy(accent = "jade")
        val out = SettingsSyncLogic.settle(live, setOf("accent", "hero"), snapshot, merged, dirtyAtStart = setOf("hero"), pushed = true)
        assertEquals(merged.copy(accent = "jade"), out.settings)
        // "hero" went up with the round; "accent" waits for the next one.
        assertEquals(setOf("accent"), out.dirty)
        // Nothing pushed: the keys dirty at the start stay dirty.
        val unpushed = SettingsSyncLogic.settle(snapshot, setOf("hero"), snapshot, merged, setOf("hero"), pushed = false)
        assertEquals(merged, unpushed.settings)
        assertEquals(setOf("hero"), unpushed.dirty)
    }
}
