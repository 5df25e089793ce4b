package com.lorverix.app.domain.model

/**
 * Which title + (optionally) episode is about to play.
 */
data class PlaybackRef(
    val type: String,
    /** Id of the series for episodes; the play id for movies. */
    val titleId: String,
    /** Video id of the episode, or the movie id. */
    val videoId: String,
    val season: Int = ProgressEntry.NO_EPISODE,
    val episode: Int = ProgressEntry.NO_EPISODE
) {
    companion object {
        /**
         * A movie uses the same id as both titleId and videoId; season and episode stay at -1.
         */
        fun movie(type: String, id: String): PlaybackRef =
            PlaybackRef(type, id, id)

        fun episode(type: String, titleId: String, videoId: String, season: Int, episode: Int): PlaybackRef =
            PlaybackRef(type, titleId, videoId, season, episode)
    }
}
