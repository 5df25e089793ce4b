package com.lorverix.app.ui.player.logic

/**
 * The user's track choices for the currently playing item, identified by language.
 * `subtitleLanguage = null` with `subtitleOff = false` means "no manual override";
 * `subtitleOff = true` means the user explicitly chose "Off".
 *
 * Encodes to and decodes from a `audio|subtitle|off` string; an empty choice decodes to null.
 */
data class TrackChoice(
    val audioLanguage: String? = null,
    val subtitleLanguage: String? = null,
    val subtitleOff: Boolean = false,
) {
    fun isEmpty(): Boolean = audioLanguage == null && subtitleLanguage == null && !subtitleOff

    /**
     * Audio "en" with subtitles off encodes as "en||1".
     */
    fun encode(): String =
        listOf(audioLanguage.orEmpty(), subtitleLanguage.orEmpty(), if (subtitleOff) "1" else "0")
            .joinToString("|")

    companion object {
        fun decode(s: String?): TrackChoice? {
            if (s == null) return null
            val p = s.split("|")
            // Fewer than three fields decode to null; extra fields are ignored.
            if (p.size < 3) return null
            // Blank fields become null, and a choice with nothing set decodes to null, so an empty
            // choice's "||0" comes back as null.
            return TrackChoice(p[0].ifBlank { null }, p[1].ifBlank { null }, p[2] == "1").takeIf { !it.isEmpty() }
        }
    }
}
