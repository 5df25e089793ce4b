package com.lorverix.app.ui.player.logic

/**
 * What to do with subtitles as a stream starts playing.
 */
enum class AutoSubtitleMode {
    /** Start with subtitles off unless they are needed. */
    OFF_UNLESS_NEEDED,

    /** Show subtitles from the moment playback starts. */
    ALWAYS_ON,

    /**
     * Carries no behaviour of its own; every mode here is a bare value.
     */
    FORCED_ONLY,
}
