package com.lorverix.app.domain.plugins

/** A parsed stream-request target; [rawId] is an IMDb (tt…) or TMDB id. */
data class PluginTarget(
    val rawId: String,
    val mediaType: String,
    val season: Int?,
    val episode: Int?,
) {
    /**
     * Prefix check only; parse admits tt ids of 5–12 digits.
     */
    val isImdb: Boolean get() = rawId.startsWith("tt")
}
