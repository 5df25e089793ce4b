package com.lorverix.app.ui.search

import com.lorverix.app.data.repo.RowState
import com.lorverix.app.data.repo.SearchGroup
import com.lorverix.app.domain.QaGuards
import com.lorverix.app.domain.SearchRanking
import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.Manifest
import com.lorverix.app.domain.model.ManifestCatalog
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules search rests on: which queries are searched, match tiers, group order, the Best match row. */
class SearchRulesTest {

    private fun group(sourceId: Long, source: String, vararg names: String, state: RowState? = null) = SearchGroup(
        CatalogEntry(
            Source(sourceId, "http://127.0.0.1/$source/manifest.json", Manifest(name = source), true, 0, 0, 0),
            ManifestCatalog("movie", "top"),
        ),
        state ?: RowState.Loaded(names.map { MetaPreview(id = it.lowercase(), type = "movie", name = it) }),
    )

    @Test
    fun blankAndTooShortQueriesAreNotSearched() {
        assertFalse(QaGuards.isSearchable(""))
        assertFalse(QaGuards.isSearchable("   "))
        assertFalse(QaGuards.isSearchable(" a "))
        assertTrue(QaGuards.isSearchable(" ab "))
        // One CJK character is enough.
        assertTrue(QaGuards.isSearchable("猫"))
    }

    @Test
    fun titlesScoreByTier() {
        assertEquals(0, SearchRanking.score("Pokémon", "pokemon"))
        // Articles and spaces moved or dropped still count as exact.
        assertEquals(1, SearchRanking.score("Amateur, The", "The Amateur"))
        assertEquals(1, SearchRanking.score("Ghostrider", "Ghost Rider"))
        assertEquals(2, SearchRanking.score("Dune: Part Two", "dune"))
        assertEquals(3, SearchRanking.score("Mr. Bean", "bean"))
        assertEquals(4, SearchRanking.score("Superbeans", "bean"))
        assertEquals(5, SearchRanking.score("Heat", "dune"))
        // A query of punctuation matches nothing.
        assertEquals(5, SearchRanking.score("Dune", "!!"))
    }

    @Test
    fun groupsOrderByBestHitAndBestMatchesDedupeAcrossSources() {
        val weak = group(1, "Weak", "Dune World", "Heat")
        val strong = group(2, "Strong", "Heat", "Dune")
        val failed = group(3, "Down", state = RowState.Failed("timeout"))
        val loading = group(4, "Slow", state = RowState.Loading)
        val echo = group(5, "Echo", "Dune")

        val ordered = SearchRanking.orderGroups(listOf(failed, weak, loading, strong, echo), "dune")
        // Exact sources first (in incoming order), then the prefix one; unloaded groups last.
        assertEquals(listOf("Strong", "Echo", "Weak", "Down", "Slow"), ordered.map { it.entry.source.displayName })
        // Items within a group are re-ranked.
        assertEquals(listOf("Dune", "Heat"), (ordered[0].state as RowState.Loaded).items.map { it.name })

        // "Dune" is exact in two sources: one card, from the stronger group.
        val best = SearchRanking.bestMatches(ordered, "dune")
        assertEquals(listOf("dune" to "Strong"), best.map { (m, g) -> m.id to g.entry.source.displayName })
        assertEquals(emptyList<Any>(), SearchRanking.bestMatches(ordered, "dun"))

        // Source chips list only sources that returned something.
        assertEquals(listOf("Strong", "Echo", "Weak"), SearchRanking.sourceNames(ordered))
    }
}
