package com.lorverix.app.domain

/**
 * A specific episode the user would like to mark.
 */
data class EpisodeToMark(
    val type: String,
    val titleId: String,
    val videoId: String,
    val season: Int,
    val episode: Int,
)
