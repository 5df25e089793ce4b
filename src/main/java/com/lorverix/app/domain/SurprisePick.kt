package com.lorverix.app.domain

import kotlin.random.Random

/**
 * "Surprise me": choose one random title from the candidates, uniformly. Pure so the rules are
 * testable with a seeded [Random].
 *
 * Rules:
 *  - candidates the viewer has already watched ([watched], keyed via [WatchedIndex.key]) are excluded;
 *  - duplicate keys are collapsed;
 *  - returns null when nothing qualifies, so the UI can show a calm empty state;
 *  - when more than one candidate remains, the one keyed [avoid] is skipped.
 */
object SurprisePick {
    fun pick(
        candidates: List<PickCandidate>,
        watched: Set<String>,
        random: Random = Random.Default,
        avoid: String? = null,
    ): PickCandidate? {
        // De-overlap and drop watched in one pass.
        val seen = HashSet<String>()
        val eligible = candidates.filter { c ->
            val key = WatchedIndex.key(c.type, c.preview.id)
            // Watched keys are tested first and never enter seen. On a repeat, seen.add returns
            // false, so the first occurrence is kept.
            key !in watched && seen.add(key)
        }
        if (eligible.isEmpty()) return null
        // After deduplication at most one eligible item can equal avoid, so with two or more the
        // pool stays non-empty and nextInt never gets 0.
        val pool =
            if (eligible.size <= 1 || avoid == null) eligible
            else eligible.filter { WatchedIndex.key(it.type, it.preview.id) != avoid }
        return pool[random.nextInt(pool.size)]
    }
}
