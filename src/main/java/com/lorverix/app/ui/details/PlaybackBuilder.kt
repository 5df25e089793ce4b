/*
 * Builds the player request for a chosen stream. It merges the stream's own subtitles with ones
 * fetched from subtitle sources, finds the neighbouring episodes, registers the playback with the
 * progress store and then packs everything into a PlaybackRequest. The container supplies the
 * progress and stream repositories.
 */
package com.lorverix.app.ui.details

import com.lorverix.app.AppContainer
import com.lorverix.app.data.repo.StreamItem
import com.lorverix.app.data.repo.StreamRepository
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.EpisodeLabels
import com.lorverix.app.domain.EpisodeLogic
import com.lorverix.app.domain.EpisodeState
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.ui.player.ExternalSubtitle
import com.lorverix.app.ui.player.NextEpisodeInfo
import com.lorverix.app.ui.player.PlaybackRequest
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Assembles a [PlaybackRequest]: progress `videoId`, title lines,
 * next/previous episode, subtitles and the binge group.
 */
internal class PlaybackBuilder(private val c: AppContainer) {

    /**
     * startMs passes straight through as the start position, and states is only consulted when
     * target.season is non-null.
     */
    suspend fun build(
        type: String,
        mediaId: String,
        title: String,
        target: StreamTarget,
        item: StreamItem,
        states: List<EpisodeState>,
        startMs: Long,
        s: AppSettings,
    ): PlaybackRequest {
        // Drops subtitles with blank URLs and maps the "und" language to null, so an undetermined
        // language carries no language tag.
        val subtitles = item.stream.subtitles
            .filter { it.url.isNotBlank() }
            .map {
                ExternalSubtitle(
                    url = it.url,
                    language = it.lang.takeIf { l -> l != "und" },
                    label = it.label,
                    sourceName = item.source.displayName,
                    sourceOrder = item.source.order,
                )
            }
            .toMutableList()

        // Fetched subtitles are appended after the stream's own, so the later distinctBy keeps the
        // stream's copy when URLs collide.
        subtitles += sourceSubtitles(type, target.videoId, item, s)

        // Next / previous — episodes only.
        var nextEpisode: NextEpisodeInfo? = null
        var previousEpisode: NextEpisodeInfo? = null
        // Neighbour lookup applies to episodes only; movies get neither link.
        if (target.season != null) {
            val seq = EpisodeLogic.sequence(states)
            // If the target's videoId is absent from the sequence, idx is -1 and both neighbours
            // stay null.
            val idx = seq.indexOfFirst { it.videoId == target.videoId }
            if (idx >= 0) {
                // Next is offered only when it is released, while previous is taken as is; at idx
                // 0, getOrNull(-1) leaves previous null.
                seq.getOrNull(idx + 1)?.takeIf { it.released }?.let { nextEpisode = it.info() }
                seq.getOrNull(idx - 1)?.let { previousEpisode = it.info() }
            }
        }

        // A season without an episode number still falls back to a movie ref, keyed by the title id with
        // the meta's default video as its video id.
        val ref = if (target.season != null && target.episode != null)
            PlaybackRef.episode(type, mediaId, target.videoId, target.season, target.episode)
        else
            PlaybackRef(type, mediaId, target.videoId)
        // A blank binge group counts as none, so no "binge:" hint is registered and bingeGroup is
        // null.
        val binge = item.stream.behaviorHints.bingeGroup?.takeIf { it.isNotBlank() }
        // Runs on every build, before the request is returned.
        c.progress.registerPlayback(
            ref = ref,
            streamHint = binge?.let { "binge:$it" },
        )
        // episodeId is set for episodes only, and a blank label yields no subtitle line.
        return PlaybackRequest(
            mediaId = mediaId,
            type = type,
            episodeId = target.videoId.takeIf { target.season != null },
            title = title,
            subtitleLine = target.label.takeIf { it.isNotBlank() },
            url = item.url,
            headers = item.requestHeaders,
            startPositionMs = startMs,
            externalSubtitles = subtitles.distinctBy { it.url },
            nextEpisode = nextEpisode,
            previousEpisode = previousEpisode,
            videoId = target.videoId,
            bingeGroup = binge,
        )
    }

    suspend fun sourceSubtitles(
        type: String,
        videoId: String,
        item: StreamItem,
        s: AppSettings,
    ): List<ExternalSubtitle> {
        // With auto-fetch off, no lookup is made at all.
        if (!s.autoFetchSubtitles) return emptyList()
        var offers = emptyList<StreamRepository.SubtitleOffer>()
        val hints = item.stream.behaviorHints
        // Bounded by a 2.5 s timeout; whatever arrived by then is used.
        withTimeoutOrNull(2_500) {
            c.streams
                .subtitles(type, videoId, hints.videoHash, hints.videoSize, hints.filename)
                .collect { offers = it }
        }
        // hashMatched depends only on whether a hash was supplied, and it is identical for every
        // offer.
        return offers.map { o ->
            ExternalSubtitle(
                url = o.subtitle.url,
                language = o.subtitle.lang.takeIf { l -> l != "und" },
                label = o.subtitle.label,
                sourceName = o.source.displayName,
                sourceOrder = o.source.order,
                hashMatched = hints.videoHash != null,
            )
        }
    }

    /**
     * Turns a neighbouring episode into player info, with a label built from its season, episode
     * number and display title.
     */
    private fun EpisodeState.info() = NextEpisodeInfo(
        episodeId = videoId,
        title = EpisodeLabels.line(season, episode, video.displayTitle),
    )
}
