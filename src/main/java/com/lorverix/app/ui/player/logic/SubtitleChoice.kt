package com.lorverix.app.ui.player.logic

/** What automatic subtitle selection decided: show the track with [Track.key], or none. */
sealed interface SubtitleChoice {
    data class Track(val key: String) : SubtitleChoice
    data object Off : SubtitleChoice
}
