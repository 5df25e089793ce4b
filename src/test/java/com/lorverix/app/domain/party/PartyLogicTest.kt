package com.lorverix.app.domain.party

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Watch-party rules: codes, when a guest follows the host, when the host pushes, backoff. */
class PartyLogicTest {
    private val host = PartyPlaybackState("tt1", "tt1:1:2", positionMs = 10_000, playing = true)

    @Test
    fun codesAreSixLettersFromCodesOrLinks() {
        assertEquals("ABCDEF", PartyLogic.normalizeCode(" abc-def "))
        assertEquals("ABCDEF", PartyLogic.normalizeCode("ab cd ef"))
        assertNull(PartyLogic.normalizeCode("ABCDE"))
        assertNull(PartyLogic.normalizeCode("ABCDE1"))
        assertEquals("QWERTY", PartyLogic.codeFromInput("Join me: https://www.watchparty.example/watch/?party=qwerty&x=1"))
        assertNull(PartyLogic.codeFromInput("party=AB"))
        assertEquals("https://www.watchparty.example/watch/?party=ABCDEF", PartyLogic.shareLink("abc-def"))
        assertNull(PartyLogic.shareLink(null))
    }

    @Test
    fun guestFollowsOnlyNewRevisionsOfTheSameTitleWhenOutOfStep() {
        // Not newer than what was acted on: nothing, cursor kept.
        assertEquals(PartyDecision(5, null), PartyLogic.evaluate(5, 5, host, 0, false))
        // Newer, drift exactly 2 s and same play state: cursor moves, nothing applied.
        assertEquals(PartyDecision(6, null), PartyLogic.evaluate(5, 6, host, 12_000, true))
        // Drift over 2 s, or play state differs: the whole host state is applied.
        assertEquals(host, PartyLogic.evaluate(5, 6, host, 12_001, true).apply)
        assertEquals(host, PartyLogic.evaluate(5, 6, host, 10_000, false).apply)

        assertTrue(PartyLogic.sameTitle(host, PartyLocalPlayback(0, false, "tt1", "tt1:1:2")))
        assertFalse(PartyLogic.sameTitle(host, PartyLocalPlayback(0, false, "tt1", "tt1:1:3")))
        assertTrue(PartyLogic.sameTitle(host, PartyLocalPlayback(0, false)))
    }

    @Test
    fun hostPushesNewsAtMostEveryTwoSecondsAndBacksOff() {
        assertTrue(PartyLogic.shouldPush(5_000, 0))
        assertFalse(PartyLogic.shouldPush(6_999, 5_000))
        assertTrue(PartyLogic.shouldPush(7_000, 5_000))
        // A clock that went backwards never blocks pushing.
        assertTrue(PartyLogic.shouldPush(4_000, 5_000))

        val last = PartyLocalPlayback(10_000, true)
        assertTrue(PartyLogic.pushWorthwhile(last, null))
        assertFalse(PartyLogic.pushWorthwhile(PartyLocalPlayback(10_999, true), last))
        assertTrue(PartyLogic.pushWorthwhile(PartyLocalPlayback(11_000, true), last))
        assertTrue(PartyLogic.pushWorthwhile(PartyLocalPlayback(10_000, false), last))

        assertEquals(listOf(2_000L, 2_000L, 4_000L, 8_000L, 15_000L), (0..4).map { PartyLogic.pollDelayMs(it) })
        assertEquals(listOf(16_000L, 30_000L), listOf(4, 5).map { PartyLogic.pushDelayMs(it) })
    }
}
