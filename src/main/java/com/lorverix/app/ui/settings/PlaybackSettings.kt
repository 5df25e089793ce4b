/*
 * Builds the Playback part of the You tab from two shared row kinds: ChoiceRow, which draws a chip
 * per option with the current value lit, and ToggleRow. Every row reads its value from the
 * AppSettings snapshot and writes back through vm.update with a copy that changes one field, so
 * the rows do not depend on each other or on call order. Enum-backed rows offer every constant in
 * declaration order and label it with enumLabel. The seek-step and quality rows use their own
 * labels.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.data.settings.ExternalPlayerMode
import com.lorverix.app.data.settings.PreferredResolution
import com.lorverix.app.data.settings.ResumeBehavior
import com.lorverix.app.data.settings.StreamGrouping
import com.lorverix.app.data.settings.StreamSelectionMode
import com.lorverix.app.data.settings.StreamSort
import com.lorverix.app.data.settings.SubtitleMode
import com.lorverix.app.data.settings.TimeoutProfile
import com.lorverix.app.ui.common.InkChip
import com.lorverix.app.ui.theme.Paper
import com.lorverix.app.ui.theme.PaperMuted

/** Seek steps offered, in seconds. */
private val SeekSteps = listOf(5, 10, 15, 30)

/** PLAYBACK — how a stream is chosen, started, continued and shown. */
@Composable
fun PlaybackSettings(s: AppSettings, vm: YouViewModel) {
    // Labels come from enumLabel on the constant's name, so a camel-case name reads as separate
    // words.
    ChoiceRow("When you press Play", null, StreamSelectionMode.entries, s.streamSelection, { enumLabel(it.name) }) { v ->
        vm.update { it.copy(streamSelection = v) }
    }
    // A constant with a null height is labelled Any. Any other constant shows its height with a p,
    // so 1080 becomes "1080p".
    ChoiceRow("Preferred quality", "Used when a stream is picked for you.", PreferredResolution.entries, s.preferredResolution,
        { it.height?.let { h -> "${h}p" } ?: "Any" }) { v -> vm.update { it.copy(preferredResolution = v) } }
    ChoiceRow("Resume", "Where a title you started picks up.", ResumeBehavior.entries, s.resumeBehavior, { enumLabel(it.name) }) { v ->
        vm.update { it.copy(resumeBehavior = v) }
    }
    // The chips come from SeekSteps, so a stored step other than 5, 10, 15 or 30 seconds leaves no
    // chip lit.
    ChoiceRow("Seek step", null, SeekSteps, s.seekStepSec, { "$it s" }) { v -> vm.update { it.copy(seekStepSec = v) } }
    ToggleRow("Play the next episode", "Starts the next episode when one ends.", s.autoPlayNext) { v ->
        vm.update { it.copy(autoPlayNext = v) }
    }
    ToggleRow("Ask before the next episode", null, s.askBeforeNext) { v -> vm.update { it.copy(askBeforeNext = v) } }
    ChoiceRow("Open in another player", null, ExternalPlayerMode.entries, s.externalPlayer, { enumLabel(it.name) }) { v ->
        vm.update { it.copy(externalPlayer = v) }
    }
    ChoiceRow("Sort streams", null, StreamSort.entries, s.streamSort, { enumLabel(it.name) }) { v -> vm.update { it.copy(streamSort = v) } }
    ChoiceRow("Group streams", null, StreamGrouping.entries, s.streamGrouping, { enumLabel(it.name) }) { v ->
        vm.update { it.copy(streamGrouping = v) }
    }
    ToggleRow("Hide streams that can't play", null, s.hideNonPlayableStreams) { v -> vm.update { it.copy(hideNonPlayableStreams = v) } }
    ToggleRow("Show full stream descriptions", null, s.showRawStreamDescription) { v ->
        vm.update { it.copy(showRawStreamDescription = v) }
    }
    ChoiceRow("Subtitles", null, SubtitleMode.entries, s.subtitleMode, { enumLabel(it.name) }) { v -> vm.update { it.copy(subtitleMode = v) } }
    ToggleRow("Fetch subtitles from sources", null, s.autoFetchSubtitles) { v -> vm.update { it.copy(autoFetchSubtitles = v) } }
    ToggleRow("Keep the screen on", "While a video plays.", s.keepScreenOn) { v -> vm.update { it.copy(keepScreenOn = v) } }
    ChoiceRow("Source timeouts", "Patient waits twice as long for slow sources.", TimeoutProfile.entries, s.timeoutProfile,
        { enumLabel(it.name) }) { v -> vm.update { it.copy(timeoutProfile = v) } }
}

/** A titled row of chips, one per option; the selected one is lit. */
@Composable
internal fun <T> ChoiceRow(
    title: String,
    subtitle: String?,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // A chip is lit when its option equals selected. Duplicate options would both light, and a
    // selected value that is not among the options lights none.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
        Text(title, color = Paper, style = MaterialTheme.typography.bodyLarge)
        // A null subtitle draws nothing between the title and the chips.
        if (subtitle != null) Text(subtitle, color = PaperMuted, style = MaterialTheme.typography.bodyMedium)
        FlowRow(
            Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The row keeps no state of its own. The lit chip moves only after onSelect leads the
            // caller to pass a new selected value.
            options.forEach { option -> InkChip(label(option), option == selected, { onSelect(option) }) }
        }
    }
}
