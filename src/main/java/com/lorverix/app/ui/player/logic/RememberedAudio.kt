package com.lorverix.app.ui.player.logic

/**
 * Picks the audio track to pre-select from the language the user last chose, matching by language.
 * Returns null when nothing is remembered or no track matches.
 */
object RememberedAudio {
    /**
     * Takes the first matching track in list order, so order decides between same-language tracks.
     */
    fun pick(audio: List<TrackInfo>, remembered: String?): String? =
        if (remembered.isNullOrBlank()) null else audio.firstOrNull { Languages.same(it.language, remembered) }?.key
}
