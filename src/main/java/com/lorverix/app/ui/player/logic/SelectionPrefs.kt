package com.lorverix.app.ui.player.logic

/**
 * The inputs to track auto-selection: preferred audio and subtitle languages, the automatic
 * subtitle mode, and whether SDH and external subtitles are preferred.
 */
data class SelectionPrefs(
    val audioLanguages: List<String>,
    val subtitleLanguages: List<String>,
    val mode: AutoSubtitleMode = AutoSubtitleMode.OFF_UNLESS_NEEDED,
    val preferSdh: Boolean = false,
    val autoUseExternal: Boolean = true,
)
