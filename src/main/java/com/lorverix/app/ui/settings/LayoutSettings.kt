/*
 * Renders two settings panels in Compose that read a snapshot of AppSettings and send every change
 * back through YouViewModel, keeping no settings state of their own. The appearance panel draws
 * one selectable swatch per AccentChoice entry, one chip per text-size option and a reduce-motion
 * switch. The Today layout panel shows the hero and Continue Watching switches, then sorts the
 * given catalog rows into collapsible sections per source. Each section has bulk show/hide buttons
 * and, per row, up/down buttons and a visibility switch, and the panel ends with a reset button.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.ui.common.Glyph
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.common.IconCircleButton
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.InkChip
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.theme.AccentChoice
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.GoldHairline as goldHairline
import com.lorverix.app.ui.theme.Ink as ink
import com.lorverix.app.ui.theme.InkSurface as inkSurface
import com.lorverix.app.ui.theme.OnAccent as onAccent
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

/**
 * Pairs of stored key and label. A chip shows as selected only when its key equals s.fontScale
 * exactly, so a stored value other than s, m or l leaves every chip unselected.
 */
private val TextSizes = listOf("s" to "Small", "m" to "Medium", "l" to "Large")

/** APPEARANCE — the accent · text-size · reduce-motion preferences. */
@Composable
fun AppearanceSettings(s: AppSettings, vm: YouViewModel) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Accent colour", color = paper, style = MaterialTheme.typography.bodyLarge)
        Text(
            "Used for buttons and selected chips.",
            color = paperMuted, style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection comes from comparing s.accent with each choice key, so if the stored
            // accent matches no key, no swatch is marked.
            AccentChoice.entries.forEach { choice ->
                val isSel = s.accent == choice.key
                Column(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .semantics {
                            // The swatch is exposed to accessibility as a radio button with its
                            // selected state and a spoken label, because the selection is
                            // otherwise shown only by the thicker border and the check glyph.
                            role = Role.RadioButton
                            this.selected = isSel
                            contentDescription = "${choice.label} accent"
                        }
                        .clickable { vm.setAccent(choice.key) }
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 48dp circle is filled with the accent itself. A selected swatch gets a
                    // 3dp paper border and an unselected one a 1dp hairline, so the choice still
                    // shows against dark or light fills.
                    Box(
                        Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(choice.color, CircleShape)
                            .border(
                                BorderStroke(if (isSel) 3.dp else 1.dp, if (isSel) paper else goldHairline),
                                CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The check is tinted with choice.onColor so it contrasts with the swatch
                        // fill it sits on.
                        if (isSel) Glyph(GlyphKind.Check, tint = choice.onColor, size = 22.dp)
                    }
                    Text(
                        choice.label,
                        color = if (isSel) paper else paperMuted,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }

        Text(
            "Text size",
            color = paper, style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(top = 10.dp),
        )
        Text(
            "Scales text across the app.",
            color = paperMuted, style = MaterialTheme.typography.bodyMedium,
        )
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((scale, label) in TextSizes) {
                val isSel = s.fontScale == scale
                // Arguments are label, selected flag and click handler. Tapping the chip that is
                // already selected still calls setFontScale with the same key.
                InkChip(label, isSel, { vm.setFontScale(scale) })
            }
        }

        // The switch state goes through vm.update with a copy, which replaces only reduceMotion
        // and leaves every other setting as it was.
        ToggleRow(
            "Reduce motion",
            "Stops the featured hero from rotating by itself.",
            s.reduceMotion, onToggle = { v -> vm.update { it.copy(reduceMotion = v) } },
        )
    }
}

// The Today-screen catalog layout: featured hero + Continue Watching toggles, then the catalogs
// grouped per source (show/hide all, reorder, hide each), then a reset.
@Composable
fun TodayLayoutSettings(
    s: AppSettings,
    rows: List<LayoutRow>,
    vm: YouViewModel,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The hero switch uses the dedicated vm.setHero, while Continue watching below goes
        // through the generic copy-based update.
        ToggleRow("Featured hero", "Show the rotating featured titles at the top of Today.",
            s.heroEnabled) { vm.setHero(it) }
        ToggleRow("Continue watching", "Show your in-progress and up next titles.",
            s.showContinueWatching) { v -> vm.update { it.copy(showContinueWatching = v) } }

        // With no rows, only the hint text changes: the grouping loop below then yields no
        // sections, so nothing else is drawn until a source exists.
        val empty = rows.isEmpty()
        Text(
            if (empty) "Add a source to arrange its catalogs here."
            else "Order the catalogs on Today and hide the ones you do not want.",
            style = MaterialTheme.typography.bodyMedium, color = paperMuted,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
        )

        // Keys of every row in list order, across all sources. The move calculations need
        // positions in the full list, not just within one source's group.
        val allKeys = rows.map { it.key }
        YouLogic.groupBySource(rows, { it.source }).forEach { group ->
            val sourceKey = group.source
            // Keyed on sourceKey, so each source keeps its own expanded flag, and rememberSaveable
            // keeps it across recreation. Each section starts collapsed.
            val expanded = rememberSaveable(sourceKey) { mutableStateOf(false) }
            // Drives the bulk button colours. With 5 rows of which 2 are hidden, both buttons are
            // gold. With 0 hidden, Show all is muted. With 5 hidden, Hide all is muted because 5 <
            // 5 is false. Only the colour is chosen here; both click handlers are always passed.
            val hiddenCount = group.rows.count { it.hidden }
            val groupKeys = group.rows.map { it.key }
            // The summary text is built from the group's row count and hidden count only, not from
            // the titles.
            val summary = YouLogic.layoutSummary(group.rows.size, hiddenCount)
            SubSection(title = sourceKey, summary = summary, expanded = expanded.value,
                onToggle = { expanded.value = !expanded.value }) {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    // Both buttons pass the whole group's keys at once, so one call updates every
                    // catalog of that source.
                    InkTextButton("Show all", { vm.setCatalogsHidden(groupKeys, false) },
                        color = if (hiddenCount > 0) gold else paperMuted)
                    InkTextButton("Hide all", { vm.setCatalogsHidden(groupKeys, true) },
                        color = if (hiddenCount < group.rows.size) gold else paperMuted)
                }
                group.rows.forEach { row ->
                    val up = YouLogic.moveDeltaWithinGroup(allKeys, groupKeys, row.key, -1)
                    val down = YouLogic.moveDeltaWithinGroup(allKeys, groupKeys, row.key, 1)
                    val shape = RoundedCornerShape(10.dp)
                    // Clip, background and border come before the start padding, so the surface
                    // fills the whole row and the padding only insets the content. heightIn keeps
                    // each row at least 52dp tall.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp)
                            .clip(shape)
                            .background(inkSurface, shape)
                            .border(BorderStroke(0.5.dp, goldHairline), shape)
                            .padding(start = 12.dp)
                            .heightIn(min = 52.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the title whatever width is left, so the buttons and
                        // switch keep their size. Long titles wrap to at most two lines.
                        Text(row.title, Modifier.weight(1f).padding(end = 4.dp),
                            color = if (row.hidden) paperMuted else paper, maxLines = 2,
                            style = MaterialTheme.typography.bodyMedium)
                        // The 44dp size applies to both move buttons, and the row title is built
                        // into their spoken descriptions so each button names its catalog.
                        IconCircleButton(GlyphKind.ChevronUp, "Move ${row.title} up", "Up",
                            { up?.let { vm.moveCatalog(row.key, it) } },
                            tint = paperMuted, size = 44.dp, enabled = up != null)
                        IconCircleButton(GlyphKind.ChevronDown, "Move ${row.title} down", "Down",
                            { down?.let { vm.moveCatalog(row.key, it) } },
                            tint = paperMuted, size = 44.dp, enabled = down != null)
                        // The switch shows visibility, the inverse of row.hidden, so the callback
                        // negates it back. Turning the switch on calls setCatalogHidden with
                        // false.
                        Switch(
                            checked = !row.hidden,
                            onCheckedChange = { vm.setCatalogHidden(row.key, !it) },
                            modifier = Modifier.padding(horizontal = 6.dp)
                                .semantics { contentDescription = "Show ${row.title} on Today" },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = onAccent,
                                checkedTrackColor = vermilion,
                                uncheckedThumbColor = paperMuted,
                                uncheckedTrackColor = ink,
                                uncheckedBorderColor = goldHairline,
                            ),
                        )
                    }
                }
            }
        }

        // The reset action takes no arguments; the description tells the user it restores every
        // catalog, the sources' order and the hero together.
        Column(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
            Text("Reset layout", color = paper, style = MaterialTheme.typography.bodyLarge)
            Text("Show every catalog again, in the sources' own order, with the hero on.",
                style = MaterialTheme.typography.bodyMedium, color = paperMuted,
                modifier = Modifier.padding(bottom = 8.dp))
            // The button is secondary (filled = false), so it stands out less than the main
            // actions.
            InkButton("Reset layout", vm::resetLayout, filled = false)
        }
    }
}
