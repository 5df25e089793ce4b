/*
 * Draws the header row for the selected season in the details list. It holds a bordered season
 * switcher that opens a dropdown, a watched count, and a button that marks or unmarks the season's
 * released episodes. SeasonHeader reads states and season from DetailsUi on each composition and
 * sends user actions to DetailsViewModel through selectSeason and setEpisodesWatched. The
 * menu-open flag is remembered in the composable and passed to SeasonDropdownContent, which clears
 * it before selecting a season.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorverix.app.ui.common.Glyph
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.GoldHairline as goldHairline
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

internal class SeasonHeader(
    private val ui: DetailsUi,
    private val vm: DetailsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val states = ui.states
        val season = ui.season
        // Released episodes are a subset of the selected season's episodes; only they are counted
        // for the mark button.
        val seasonStates = states.filter { it.season == season }
        val released = seasonStates.filter { it.released }
        // The isNotEmpty check stops all() from returning true on an empty list. With three
        // released episodes all watched, this is true, so the button reads "Unmark season" and
        // passes false.
        val allWatched = released.isNotEmpty() && released.all { it.watched }
        // Remembered so the menu stays open across recompositions; it resets to closed when the
        // item leaves composition.
        val menuExpanded = remember { mutableStateOf(false) }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Season menu trigger with a gold hairline border.
            Box {
                val switcherShape = RoundedCornerShape(10.dp)
                Row(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clip(switcherShape)
                        .border(BorderStroke(1.dp, goldHairline), switcherShape)
                        .semantics {
                            // Accessibility services read this label and the dropdown role, since
                            // the visible row is only text and a chevron.
                            contentDescription = "Season, ${seasonLabel(season)}. Tap to choose another season."
                            role = Role.DropdownList
                        }
                        .clickable(enabled = ui.seasons.size > 1) { menuExpanded.value = true }
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        seasonLabel(season),
                        color = paper,
                        style = MaterialTheme.typography.labelLarge
                    )
                    // The chevron appears under the same condition that enables the click, more
                    // than one season, so a single-season show has no menu cue.
                    if (ui.seasons.size > 1) {
                        Spacer(Modifier.width(6.dp))
                        Glyph(GlyphKind.ChevronDown, null, gold, 18.dp)
                    }
                }
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false }
                ) {
                    SeasonDropdownContent(ui, vm, menuExpanded)
                }
            }
            // The count covers every episode of the season, unreleased ones included. Two watched
            // out of five episodes shows "2/5 watched" even if two of the five are not yet
            // released.
            Text(
                "${seasonStates.count { it.watched }}/${seasonStates.size} watched",
                Modifier
                    .padding(start = 12.dp)
                    .weight(1f, fill = false),
                color = paperMuted,
                style = MaterialTheme.typography.labelMedium
            )
            // With no released episodes there is nothing to mark, so the button is left out.
            if (released.isNotEmpty()) {
                InkTextButton(
                    if (allWatched) "Unmark season" else "Mark season",
                    onClick = { vm.setEpisodesWatched(released, !allWatched) }
                )
            }
        }
    }
}

/** One entry per season; choosing one selects it and closes the menu. */
@Composable
private fun SeasonDropdownContent(ui: DetailsUi, vm: DetailsViewModel, expanded: MutableState<Boolean>) {
    // The current season is tinted gold so it stands out in the list.
    for (s in ui.seasons) {
        DropdownMenuItem(
            text = { Text(seasonLabel(s), color = if (s == ui.season) gold else paper) },
            onClick = {
                expanded.value = false
                vm.selectSeason(s)
            },
        )
    }
}
