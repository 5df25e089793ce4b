package com.lorverix.app.ui.player

import kotlinx.serialization.Serializable

/**
 * A complete, serialisable playback request.
 */
@Serializable
data class PlaybackRequest(
    val mediaId: String,
    val type: String,
    val episodeId: String?,
    val title: String,
    val subtitleLine: String?,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val startPositionMs: Long = 0L,
    val externalSubtitles: List<ExternalSubtitle> = emptyList(),
    val nextEpisode: NextEpisodeInfo? = null,
    /** The previous episode, if any. */
    val previousEpisode: NextEpisodeInfo? = null,
    /** The video id of the item being played, if known. */
    val videoId: String? = null,
    /** The binge group of the stream, if any. */
    val bingeGroup: String? = null,
)
