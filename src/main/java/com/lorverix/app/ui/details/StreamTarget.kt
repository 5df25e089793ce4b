package com.lorverix.app.ui.details

import com.lorverix.app.domain.EpisodeLabels

/** The title/episode a streams sheet is open for. */
data class StreamTarget(
    val videoId: String,
    val season: Int?,
    val episode: Int?,
    val episodeTitle: String?,
) {
    /**
     * Computed on every read; being outside the constructor, it is left out of equals.
     */
    val label: String get() = EpisodeLabels.line(season, episode, episodeTitle)
}
