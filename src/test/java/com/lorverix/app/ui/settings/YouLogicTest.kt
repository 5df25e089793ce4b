package com.lorverix.app.ui.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The You tab's rules: section summaries, open sections kept across visits, Today-layout moves. */
class YouLogicTest {

    @Test
    fun summariesReadTheCounts() {
        assertEquals("None added", YouLogic.sourcesSummary(0, 0))
        assertEquals("3 added", YouLogic.sourcesSummary(3, 3))
        assertEquals("3 added, 1 on", YouLogic.sourcesSummary(3, 1))
        // The empty check wins over a stray hidden count.
        assertEquals("No catalogs yet", YouLogic.layoutSummary(0, 2))
        assertEquals("1 catalog", YouLogic.layoutSummary(1, 0))
        assertEquals("4 catalogs, 2 hidden", YouLogic.layoutSummary(4, 2))
        assertEquals("1 repo, 2 plugins, 1 enabled", YouLogic.reposSummary(1, 2, 1))
        assertEquals("Signed in as ann", YouLogic.accountSummary("ann"))
        assertEquals("Not signed in", YouLogic.accountSummary(null))
    }

    @Test
    fun openSectionsRoundTripAndFallBackOnlyWhenNothingIsStored() {
        val encoded = YouLogic.encodeOpen(setOf("about", "sources", "bogus"))
        // Display order, unknown keys dropped.
        assertEquals("sources,about", encoded)
        assertEquals(setOf("sources", "about"), YouLogic.decodeOpen(encoded))
        assertEquals(YouLogic.DEFAULT_OPEN, YouLogic.decodeOpen(null))
        // Everything collapsed is stored as "" and stays collapsed.
        assertEquals(emptySet<String>(), YouLogic.decodeOpen(YouLogic.encodeOpen(emptySet())))
    }

    @Test
    fun layoutRowsMoveWithinTheirSourceOnly() {
        val rows = listOf("a" to "S1", "x" to "S2", "b" to "S1", "c" to "S1")
        val groups = YouLogic.groupBySource(rows) { it.second }
        assertEquals(listOf("S1", "S2"), groups.map { it.source })
        assertEquals(listOf("a", "b", "c"), groups[0].rows.map { it.first })

        val all = rows.map { it.first }
        val s1 = listOf("a", "b", "c")
        // Moving "a" down steps over S2's "x" in the full order.
        assertEquals(2, YouLogic.moveDeltaWithinGroup(all, s1, "a", 1))
        assertEquals(-2, YouLogic.moveDeltaWithinGroup(all, s1, "b", -1))
        // Edges of the group, and keys outside it, don't move.
        assertNull(YouLogic.moveDeltaWithinGroup(all, s1, "a", -1))
        assertNull(YouLogic.moveDeltaWithinGroup(all, s1, "c", 1))
        assertNull(YouLogic.moveDeltaWithinGroup(all, s1, "x", 1))
    }
}
