package com.lorverix.app.domain.plugins

object PluginTargets {
    /**
     * matches() needs the whole segment, so "tt1234" or "tt12345x" is rejected.
     */
    private val IMDB = Regex("tt\\d{5,12}")

    /**
     * Whether the declared media types cover [mediaType], compared case-insensitively.
     * An empty list supports everything.
     */
    fun supports(declared: List<String>, mediaType: String): Boolean {
        if (declared.isEmpty()) return true
        val lower = declared.map { it.lowercase() }
        return if (mediaType == "movie") "movie" in lower
        else "tv" in lower || "series" in lower
    }

    /**
     * Parse a stream request. `videoId` shapes accepted:
     *   - `tt…`            IMDb
     *   - `tmdb:<id>`      TMDB
     *   - `tt…:s:e` / `tmdb:<id>:s:e`  series episode
     * Returns null when the id form is neither IMDb nor TMDB-numeric, or a series
     * id lacks numeric season and episode.
     */
    fun parse(type: String, videoId: String): PluginTarget? {
        val parts = videoId.split(':')
        val head = parts.firstOrNull()?.takeIf { it.isNotBlank() } ?: return null
        val id = when {
            head.matches(IMDB) -> head
            // all() is true for an empty string, so without isNotEmpty "tmdb:" would yield an
            // empty id.
            head == "tmdb" && parts.size >= 2 && parts[1].all { it.isDigit() } && parts[1].isNotEmpty() -> parts[1]
            else -> return null
        }
        if (type == "movie") return PluginTarget(id, "movie", null, null)
        if (type == "series") {
            // A TMDB id spans two segments: "tmdb:1399:1:2" and "tt0944947:1:2" both give season
            // 1, episode 2.
            val offset = if (head == "tmdb") 1 else 0
            val season = parts.getOrNull(1 + offset)?.toIntOrNull() ?: return null
            val episode = parts.getOrNull(2 + offset)?.toIntOrNull() ?: return null
            return PluginTarget(id, "tv", season, episode)
        }
        return null
    }
}
