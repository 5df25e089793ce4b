package com.lorverix.app.domain

import com.lorverix.app.domain.model.ProgressEntry
import com.lorverix.app.domain.model.Video

/**
 * Pure mapping from upstream videos and progress entries to the app's episode model.
 * Videos are identified by their `season`/`episode` integer fields only, so the result does not
 * depend on the order of the upstream list.
 */
object EpisodeLogic {

    /**
     * Normalizes upstream video entries into concrete (season, episode) episodes.
     * When no entry carries season/episode numbers, entries are assigned in list order as
     * season 1 (only if there are at least two of them). Otherwise only videos carrying
     * season/episode numbers are kept; among duplicate slots the most complete record wins.
     * Result is sorted season then episode.
     */
    fun numbered(videos: List<Video>): List<Video> {
        // A video carrying only one of the two numbers counts as unnumbered.
        val numbered = videos.filter { it.season != null && it.episode != null }
        if (numbered.isEmpty()) {
            // A lone unnumbered video yields no episodes at all rather than a one-episode season.
            if (videos.size < 2) return emptyList()
            // Non-numeric ids: assign list order as season 1, episodes 1..n.
            return videos.mapIndexed { i, v -> v.copy(season = 1, episode = i + 1) }
        }
        val bySlot = LinkedHashMap<Pair<Int, Int>, Video>()
        numbered.forEach { v ->
            val slot = v.season!! to v.episode!!
            val incumbent = bySlot[slot]
            // Strict comparison: on equal richness the first record seen keeps the slot, so ties
            // resolve by upstream order.
            if (incumbent == null || richness(v) > richness(incumbent)) bySlot[slot] = v
        }
        return bySlot.values.sortedWith(compareBy({ it.season }, { it.episode }))
    }

    /** How much usable display info a record carries, to break duplicate-slot ties. */
    private fun richness(v: Video): Int =
        listOf(v.displayTitle, v.displayOverview, v.thumbnail, v.released).count { !it.isNullOrBlank() }

    /**
     * Builds `EpisodeState`s for a series, joining the upstream videos with progress entries.
     * Progress is matched by exact `videoId` first, then by `(season, episode)` among episode
     * entries. [todayEpochDay] is an epoch-day number.
     */
    fun buildStates(
        videos: List<Video>,
        progress: List<ProgressEntry>,
        todayEpochDay: Long,
    ): List<EpisodeState> {
        val byId = progress.associateBy { it.videoId }
        // Only episode entries can match by coordinates; when two share a (season, episode),
        // associateBy keeps the later one.
        val byCoord = progress.filter { it.isEpisode }.associateBy { it.season to it.episode }
        return numbered(videos).map { v ->
            val season = v.season!!
            val episode = v.episode!!
            // An exact id match takes precedence over a coordinate match.
            val entry = byId[v.id] ?: byCoord[season to episode]
            EpisodeState(
                video = v,
                season = season,
                episode = episode,
                released = IsoDate.isReleased(v.released, todayEpochDay),
                watched = entry?.watched ?: false,
                positionMs = entry?.positionMs ?: 0,
                durationMs = entry?.durationMs ?: 0,
                inProgress = entry != null && ProgressRules.isInProgress(entry),
                lastPlayedAt = entry?.updatedAt ?: 0,
            )
        }
    }

    /** Specials (season 0) always sort last regardless of numeric ordering. */
    fun seasons(states: List<EpisodeState>): List<Int> {
        val unique = states.map { it.season }.distinct().sorted()
        // Example: seasons 2, 0, 1 become [1, 2, 0].
        return unique.filter { it != 0 } + unique.filter { it == 0 }
    }

    /** Viewing order by season then episode; specials are dropped unless they have progress. */
    fun sequence(states: List<EpisodeState>): List<EpisodeState> =
        states.filter { !(it.isSpecial && !it.hasProgress) }
            .sortedWith(compareBy({ it.season }, { it.episode }))

    /**
     * The episode that should come "next" given how far the user has watched.
     * null when nothing is watched yet, or when no released episode follows the furthest
     * watched one.
     */
    fun nextAfterHighestWatched(states: List<EpisodeState>): EpisodeState? {
        val seq = sequence(states)
        val watchedIndex = seq.indexOfLast { it.watched }
        if (watchedIndex < 0) return null
        return seq.drop(watchedIndex + 1).firstOrNull { it.released }
    }

    /**
     * Decides what Play/Resume/Start should open:
     * 1. Anything started but not finished → resume it (most recently touched).
     * 2. Never watched → the first regular episode.
     * 3. Otherwise the first released, unwatched episode after the furthest-watched one.
     * 4. None left → rewatch the first regular episode.
     */
    fun playTarget(states: List<EpisodeState>): PlayTarget {
        if (states.isEmpty()) return PlayTarget(null, PlayKind.Start)
        // Among ties on lastPlayedAt, maxByOrNull returns the first in list order.
        val resume = states.filter { it.inProgress }.maxByOrNull { it.lastPlayedAt }
        if (resume != null) return PlayTarget(resume, PlayKind.Resume)
        val seq = sequence(states)
        // Specials with progress sort first as season 0, so a watched special alone already counts
        // as watched history.
        val watchedIndex = seq.indexOfLast { it.watched }
        val firstRegular = states.filter { !it.isSpecial }
            .minWithOrNull(compareBy<EpisodeState> { it.season }.thenBy { it.episode })
            ?: states.first()
        if (watchedIndex < 0) return PlayTarget(firstRegular, PlayKind.Start)
        // Unreleased episodes are skipped, so a series caught up to its latest release falls
        // through to WatchAgain.
        val next = seq.drop(watchedIndex + 1).firstOrNull { it.released && !it.watched }
        return if (next != null) {
            PlayTarget(next, PlayKind.Next)
        } else {
            PlayTarget(firstRegular, PlayKind.WatchAgain)
        }
    }

    /** Season the episode list should default to: the play target's season if present,
     * otherwise the first season in [seasons] order. */
    fun defaultSeason(states: List<EpisodeState>): Int? {
        if (states.isEmpty()) return null
        val target = playTarget(states)
        return target.episode?.season ?: seasons(states).firstOrNull()
    }
}
