package com.lorverix.app.domain

import com.lorverix.app.data.repo.RowState
import com.lorverix.app.data.repo.SearchGroup
import com.lorverix.app.domain.model.MetaPreview
import java.text.Normalizer
import java.util.Locale

/**
 * Title-search ranking. Sources match titles loosely, so the client re-ranks every
 * card it gets. Pure logic with no Android imports.
 */
object SearchRanking {

    /** Articles stripped from the ends of a title for matching only. */
    private val articles = listOf("the ", "a ", "an ")

    /**
     * Folds a title to a comparable form: diacritics stripped ("Pokémon" matches a
     * search typed "pokemon"), punctuation to spaces, lowercased, collapsed.
     */
    fun normalise(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    /**
     * [s] with a leading or trailing article dropped -- "the amateur" and
     * "amateur the" both reduce to "amateur" -- so title comparison ignores where
     * the article was put.
     */
    internal fun dropArticle(s: String): String {
        var t = s
        articles.firstOrNull { t.startsWith(it) }?.let { lead ->
            t = t.removePrefix(lead)
        }
        // A trailing article is moved to the front rather than dropped, so the final prefix strip
        // removes it whatever its original position.
        listOf(" the", " a", " an").firstOrNull { t.endsWith(it) }?.let { tail ->
            t = "${tail.trim()} ${t.removeSuffix(tail)}"
        }
        return articles.firstOrNull { t.startsWith(it) }?.let { t.removePrefix(it) } ?: t
    }

    /** The string with spaces removed, so spelling compounds and hyphens line up. */
    internal fun compact(s: String): String = s.replace(" ", "")

    /**
     * Match tier of [title] against [query]; lower is more relevant. Article and
     * space-joined variants ("Amateur, The" vs "The Amateur", "Ghost Rider" vs
     * "Ghostrider") count as exact matches too.
     *
     *  * 0 -- identical
     *  * 1 -- identical once articles or spaces are dropped
     *  * 2 -- starts with the query
     *  * 3 -- a later word starts with it ("The Amateur", "Mr. Bean")
     *  * 4 -- contained somewhere
     *  * 5 -- no match on any spelling
     */
    fun score(title: String, query: String): Int {
        val t = normalise(title)
        val q = normalise(query)
        // A query or title that normalises to nothing would otherwise "start" every title, so it
        // counts as no match.
        if (q.isEmpty() || t.isEmpty()) return 5
        val tc = compact(t)
        val qc = compact(q)
        return when {
            t == q -> 0
            // Either side may carry the article, so both are stripped before comparing.
            dropArticle(t) == dropArticle(q) -> 1
            tc == qc -> 1
            t.startsWith(q) || tc.startsWith(qc) -> 2
            (" $t").contains(" $q") -> 3
            t.contains(q) || tc.contains(qc) -> 4
            else -> 5
        }
    }

    /** [items] ordered most-relevant first. The original index breaks ties, keeping
     * the source's relative order within tiers. */
    fun rank(items: List<MetaPreview>, query: String): List<MetaPreview> =
        items.withIndex()
            .sortedWith(
                compareBy({ score(it.value.name, query) }, { it.index }),
            )
            .map { it.value }

    /** Best (lowest) tier among a source's items -- the key its tab is ordered by. */
    fun bestScore(g: SearchGroup, query: String): Int =
        (g.state as? RowState.Loaded)?.items?.minOfOrNull { score(it.name, query) } ?: 6

    /**
     * [groups] with each source's items ranked, and the source tabs ordered by their
     * best hit so the strongest source comes first. The original index breaks ties,
     * keeping the incoming order among equals.
     */
    fun orderGroups(groups: List<SearchGroup>, query: String): List<SearchGroup> =
        groups
            .map { g ->
                val ls = g.state
                // Groups that are not Loaded pass through unranked; bestScore gives them 6, one
                // past the worst tier, so they sort after every loaded source.
                if (ls is RowState.Loaded) g.copy(state = RowState.Loaded(rank(ls.items, query))) else g
            }
            .withIndex()
            .sortedWith(
                compareBy({ bestScore(it.value, query) }, { it.index }),
            )
            .map { it.value }

    /**
     * The cards that are exact in the most specific sense: exact titles from EVERY
     * source, deduplicated by id (two sources can each list the movie). [groups]
     * must already be [orderGroups]-ordered, so the strongest source's card survives
     * the dedupe. Empty when no source has an exact title.
     *
     * @return each card paired with the group it came from.
     */
    fun bestMatches(groups: List<SearchGroup>, query: String): List<Pair<MetaPreview, SearchGroup>> {
        val seen = mutableSetOf<String>()
        val out = mutableListOf<Pair<MetaPreview, SearchGroup>>()
        for (g in groups) {
            val items = (g.state as? RowState.Loaded)?.items ?: continue
            for (item in items) {
                // Tiers 0 and 1 only. seen.add is false for a repeated id, so the card from the
                // earlier, stronger group is the one kept.
                if (score(item.name, query) <= 1 && seen.add(item.id)) out += item to g
            }
        }
        return out
    }

    /** Distinct display names of the sources that returned anything, in tab order. */
    fun sourceNames(groups: List<SearchGroup>): List<String> =
        groups.filter { it.hasItems }
            .map { it.entry.source.displayName }
            .distinct()

    /**
     * Hints for the empty/failed states: a shorter query when [query] has more than two
     * words, the longer word when it has two, otherwise a spelling check -- always
     * followed by a reminder about search-capable sources.
     */
    fun suggestions(query: String): List<String> {
        // normalise collapses separator runs to single spaces; the blank filter handles an empty
        // query, whose split yields one empty string.
        val normal = normalise(query).split(' ').filter { it.isNotBlank() }
        return buildList {
            when {
                normal.size > 2 ->
                    add("Try fewer words, for example \"${normal.take(2).joinToString(" ")}\".")
                // maxBy keeps the first of equally long words.
                normal.size == 2 ->
                    add("Try just \"${normal.maxBy { it.length }}\".")
                else ->
                    add("Check the spelling, or try the title in its original language.")
            }
            // Added after every branch, including a query that normalises to no words.
            add("Make sure at least one enabled source supports search (Sources lists what each one offers).")
        }
    }
}
