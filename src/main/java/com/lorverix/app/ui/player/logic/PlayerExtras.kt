package com.lorverix.app.ui.player.logic

/**
 * Helpers that apply a user's track selection to a [TrackChoice], starting
 * from a default choice when there is none yet.
 *
 * o Audio: sets the audio language, leaving the subtitle fields untouched.
 * o Subtitles: Off clears the subtitle language and marks subtitles off;
 *   otherwise sets the subtitle language and marks them on.
 */
fun TrackChoice?.withAudio(lang: String?): TrackChoice =
  (this ?: TrackChoice()).copy(audioLanguage = lang)

/**
 * When off is true the given lang is discarded, so switching back on needs the language supplied
 * again. A null receiver starts from the TrackChoice defaults.
 */
fun TrackChoice?.withSubtitle(lang: String?, off: Boolean): TrackChoice =
  (this ?: TrackChoice()).copy(subtitleLanguage = if (off) null else lang, subtitleOff = off)
