package com.lorverix.app.domain

/** Little text helpers for showing series and episodes. */
object EpisodeLabels {
    /** "S1 E4" for a normal episode, or "Special 2" for season 0. */
    fun code(
        season: Int?,
        episode: Int?,
    ): String =
        when {
            // The empty code is dropped by line().
            season == null || episode == null -> ""
            season == 0 -> "Special $episode"
            else -> "S$season E$episode"
        }

    /** Shows the code and the episode title, joined with " - ". */
    fun line(
        season: Int?,
        episode: Int?,
        title: String?,
    ): String =
        listOfNotNull(code(season, episode).takeIf { it.isNotEmpty() }, title?.takeIf { it.isNotBlank() })
            .joinToString(" - ")

    /** How much time is left, rounded up to whole minutes. */
    fun remaining(ms: Long): String {
        // Rounds up: 61_000 ms gives 2 min. Zero or negative gives 1 min.
        val minutes = ((ms + 59_999) / 60_000).coerceAtLeast(1)
        if (minutes < 60) return "$minutes min left"
        val h = minutes / 60
        // Example: 125 minutes gives "2 h 5 min left", and 60 gives "1 h 0 min left".
        val m = minutes % 60
        return "$h h $m min left"
    }
}
