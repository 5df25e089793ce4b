/*
 * Fixed set of player panel tabs, each carrying its display title.
 */
package com.lorverix.app.ui.player

enum class PanelTab(val title: String) {
    AUDIO("Audio"),
    SUBTITLES("Subtitles"),
    STYLE("Style"),
    TIMING("Timing"),
    SPEED("Speed"),
    STREAMS("Streams"),
    MORE("More"),
}
