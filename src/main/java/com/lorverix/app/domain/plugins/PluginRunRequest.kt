package com.lorverix.app.domain.plugins

/** A normalized streams request. */
data class PluginRunRequest(
    val tmdbId: String,
    val mediaType: String,
    val season: Int? = null,
    val episode: Int? = null,
)
