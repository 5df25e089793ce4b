/*
 * Renders the collapsible Playback row of the settings list: its summary joins a label built from
 * the stream-selection enum name with the seek step in seconds, and its body shows
 * PlaybackSettings.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.lorverix.app.data.settings.AppSettings

/**
 * The Playback lazy item of the You settings tab, wrapping the PlaybackSettings composable in a
 * collapsible SettingsSection.
 */
class PlaybackItem(
    private val sections: ExpandedSections,
    private val settings: State<AppSettings>,
    private val vm: YouViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val s by settings
        // The "playback" key ties the open flag to the toggle, so both must change together.
        SettingsSection("Playback",
                YouLogic.playbackSummary(
                    enumLabel(s.streamSelection.name), s.seekStepSec),
                sections.isOpen("playback"),
                onToggle = { sections.toggle("playback") }) {
                PlaybackSettings(s, vm)
            }
    }
}
