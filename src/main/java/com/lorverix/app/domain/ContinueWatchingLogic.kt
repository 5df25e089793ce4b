package com.lorverix.app.domain

import com.lorverix.app.domain.model.ProgressEntry
import com.lorverix.app.domain.model.Video

/**
 * Pure calculator for the 继续观看 carousel.
 *
 * For each title group (newest progress row across any of its episodes decides
 * recency + dismissal):
 *   1. honour a per-title dismissal unless the title re-played after it
 *   2. keep the most recent entry that is [ProgressRules.isInProgress]
 *   3. otherwise (only when [showUpNext]) for titles with episodes: if the episode
 *      after the furthest-watched one is released → an UpNext item for it.
 *      [ContinueKind.InProgress] wins over [ContinueKind.UpNext] when both could
 *      apply (never both for one title).
 *
 * Result is most-recent-first; [limit] caps the carousel.
 */
object ContinueWatchingLogic {

    const val DEFAULT_LIMIT: Int = 20

    /**
     * Empty progress gives an empty list. A limit of 0 returns nothing, and a negative limit makes
     * take throw.
     */
    fun compute(
        progress: List<ProgressEntry>,
        /** Per-title dismissal time. The title stays hidden until it re-plays after this. */
        dismissals: Map<Pair<String, String>, Long>,
        /** Videos per title — source of UpNext episodes. */
        videosByTitle: Map<Pair<String, String>, List<Video>>,
        todayEpochDay: Long,
        /** Off ⇒ only mid-playback items show; a finished episode shows nothing rather than surfacing UpNext. */
        showUpNext: Boolean = true,
        threshold: Double = ProgressRules.DEFAULT_THRESHOLD,
        limit: Int = DEFAULT_LIMIT,
    ): List<ContinueItem> {
        val items = mutableListOf<ContinueItem>()
        // One group per (type, titleId), the same key shape used by the dismissal and video maps.
        val byTitle = progress.groupBy { it.type to it.titleId }
        for ((key, entries) in byTitle) {
            // Recency comes from the newest row of any episode, so re-playing an older episode
            // still lifts the whole title.
            val lastAt = entries.maxOf { it.updatedAt }
            // dismissal holds until the title has re-played after it.
            val hiddenAt = dismissals[key]
            // A dismissal at the same instant as the last play still hides the title; only a
            // strictly later play brings it back.
            if (hiddenAt != null && hiddenAt >= lastAt) continue
            // on a collision of two in-progress rows the more recent holds the resume point.
            val inProgress = entries.filter { ProgressRules.isInProgress(it, threshold) }
                .maxByOrNull { it.updatedAt }
            if (inProgress != null) {
                items += ContinueItem(
                    type = key.first,
                    titleId = key.second,
                    kind = ContinueKind.InProgress,
                    videoId = inProgress.videoId,
                    season = if (inProgress.isEpisode) inProgress.season else null,
                    episode = if (inProgress.isEpisode) inProgress.episode else null,
                    positionMs = inProgress.positionMs,
                    durationMs = inProgress.durationMs,
                    lastPlayedAt = lastAt,
                )
            } else if (showUpNext && entries.any { it.isEpisode }) {
                // no videos for the title → no UpNext item.
                val videos = videosByTitle[key] ?: continue
                // Only episode rows feed the episode states.
                val states = EpisodeLogic.buildStates(videos, entries.filter { it.isEpisode }, todayEpochDay)
                val nxt = EpisodeLogic.nextAfterHighestWatched(states)
                // next after the furthest-watched is released
                // → surface it as up-next; only one such item per title.
                if (nxt != null && nxt.released) {
                    // UpNext carries no progress. Position and duration stay 0, so fraction and
                    // remainingMs both read 0.
                    items += ContinueItem(
                        type = key.first,
                        titleId = key.second,
                        kind = ContinueKind.UpNext,
                        videoId = nxt.videoId,
                        season = nxt.season,
                        episode = nxt.episode,
                        positionMs = 0L,
                        durationMs = 0L,
                        lastPlayedAt = lastAt,
                        episodeTitle = nxt.video.displayTitle,
                        thumbnail = nxt.video.thumbnail,
                    )
                }
            }
        }
        // stable most-recent-first: ties on identical timestamps keep group order.
        return items.sortedByDescending { it.lastPlayedAt }.take(limit)
    }
}
