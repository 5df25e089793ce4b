/*
 * Provides the shared building blocks of the settings screens: a collapsible section with a
 * tappable header, a smaller collapsible subsection, a switch row whose whole width toggles,
 * outlined text-field colours for the dark theme, and a helper that turns enum constant names into
 * labels. The sections keep no expanded state of their own. The caller passes expanded and flips
 * it in onToggle, and a body is composed only while expanded. ToggleRow is likewise stateless: it
 * shows checked and reports taps through onToggle.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.lorverix.app.ui.common.Glyph
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.theme.Gold
import com.lorverix.app.ui.theme.GoldHairline
import com.lorverix.app.ui.theme.Ink
import com.lorverix.app.ui.theme.OnAccent
import com.lorverix.app.ui.theme.Paper
import com.lorverix.app.ui.theme.PaperMuted
import com.lorverix.app.ui.theme.Vermilion

/**
 * One collapsible group of the You tab: a tappable header (title, one-line summary, optional
 * extra such as a badge, chevron) and, while [expanded], its [content].
 */
@Composable
fun SettingsSection(
    title: String,
    summary: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    headerExtra: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // The whole header row is the click target. Its click label and state description follow
        // expanded, so accessibility services announce Expand or Collapse and the current state.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = if (expanded) "Collapse" else "Expand", onClick = onToggle)
                .semantics { stateDescription = if (expanded) "Expanded" else "Collapsed" }
                .heightIn(min = 64.dp)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Weight 1 gives the text the space left after the extra and the chevron, so a long
            // title wraps instead of pushing them off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = Paper,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
                // The summary is capped at two lines so the header height stays bounded.
                Text(summary, color = PaperMuted, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            }
            // A null headerExtra adds nothing, leaving just the text and the chevron.
            headerExtra?.invoke()
            Glyph(if (expanded) GlyphKind.ChevronUp else GlyphKind.ChevronDown, tint = PaperMuted, size = 20.dp)
        }
        // Collapsed sections compose nothing of their body, so their flows and view models stay idle.
        if (expanded) {
            Column(
                Modifier.fillMaxWidth().padding(bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = content,
            )
        }
        // The divider is drawn whether or not the section is open, so collapsed sections stay
        // visually separated.
        HorizontalDivider(thickness = 0.5.dp, color = GoldHairline, modifier = Modifier.padding(horizontal = 20.dp))
    }
}

/** A collapsible group inside a section (one per source in the Today layout). */
@Composable
fun SubSection(
    title: String,
    summary: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // Unlike SettingsSection, this header sets no state description or heading semantics, has
        // a smaller minimum height and draws no divider.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = if (expanded) "Collapse" else "Expand", onClick = onToggle)
                .heightIn(min = 52.dp)
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = Paper, style = MaterialTheme.typography.bodyLarge)
                Text(summary, color = PaperMuted, style = MaterialTheme.typography.labelMedium)
            }
            Glyph(if (expanded) GlyphKind.ChevronUp else GlyphKind.ChevronDown, tint = PaperMuted, size = 18.dp)
        }
        // As with sections, a collapsed subsection composes none of its content.
        if (expanded) Column(Modifier.fillMaxWidth(), content = content)
    }
}

/** A labelled switch; the whole row toggles, so the label is a large touch target. */
@Composable
fun ToggleRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // toggleable passes the negated checked value to onToggle and gives the row the Switch role.
    // The callback therefore receives the new state, not the old one.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onToggle)
            .heightIn(min = 56.dp)
            .padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The end padding keeps 12 dp between a long label and the switch.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, color = Paper, style = MaterialTheme.typography.bodyLarge)
            // A null, empty or whitespace subtitle is skipped, so callers can pass null freely.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = PaperMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The row handles the tap; the switch only shows the state.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = OnAccent,
                checkedTrackColor = Vermilion,
                uncheckedThumbColor = PaperMuted,
                uncheckedTrackColor = Ink,
                uncheckedBorderColor = GoldHairline,
            ),
        )
    }
}

/** Text-field colours for the dark ink ground. */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Paper,
    unfocusedTextColor = Paper,
    focusedBorderColor = Gold,
    unfocusedBorderColor = GoldHairline,
    focusedLabelColor = Gold,
    unfocusedLabelColor = PaperMuted,
    cursorColor = Gold,
)

/** An enum constant's name as words: `ShowList` → "Show list", `FHD1080` stays as it is. */
fun enumLabel(name: String): String =
    name.split(Regex("(?<=[a-z])(?=[A-Z0-9])"))
        .mapIndexed { i, word -> if (i == 0 || word.any { it.isDigit() } || word.all { it.isUpperCase() }) word else word.lowercase() }
        .joinToString(" ")
