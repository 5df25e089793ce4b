/*
 * Renders the body of a details screen as a single lazy-list item: source-loading status, the
 * play, watched and shelf actions, movie progress, genres, an expandable description, credits and
 * per-source errors. For a series, the watched state is derived from the released, non-special
 * episode states. Marking all of them goes through a confirmation dialog driven by a local flag,
 * while unmarking acts at once. Every change is routed to DetailsViewModel calls, so the
 * composable itself keeps only the dialog flag and the description's expanded flag.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorverix.app.data.repo.MetaLoad
import com.lorverix.app.domain.EpisodeLabels
import com.lorverix.app.domain.model.Meta
import com.lorverix.app.ui.common.Badge
import com.lorverix.app.ui.common.ErrorNote
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.common.GlyphWord
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.ProgressBar
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.GoldHairline as goldHairline
import com.lorverix.app.ui.theme.InkSurface as inkSurface
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.DetailsBodyItem(
    load: MetaLoad, vm: DetailsViewModel, ui: DetailsUi, watchedMovie: Boolean, meta: Meta,
) = Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
    if (load.loading) Text("Checking sources…", Modifier.padding(bottom = 8.dp), color = paperMuted, style = MaterialTheme.typography.labelMedium)
    // When every source failed, the saved meta is still drawn below, and vm::reload is handed to
    // ErrorNote as its action.
    if (load.allFailed) ErrorNote("Your sources could not be reached. Showing saved details.", Modifier.padding(bottom = 8.dp), vm::reload)

    // Released, non-special episodes are the ones counted for "all watched"
    val episodes = ui.states.filter { it.released && !it.isSpecial }
    // An empty eligible list yields false, so a series with no released episodes offers "Mark
    // all". For example, with 3 eligible episodes of which 2 are watched, the result is false.
    // Movies use the watchedMovie parameter instead.
    val watched = if (ui.isSeries) episodes.isNotEmpty() && episodes.all { it.watched } else watchedMovie
    var confirm by remember { mutableStateOf(false) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (ui.isSeries) {
            // Only whether the target's episode is null is checked here; primaryLabel picks the
            // wording. With no episode, DisabledPill takes the slot.
            val target = ui.playTarget?.episode
            if (target != null) {
                // The play target's kind picks Resume, Play or Watch again.
                PrimaryPill(primaryLabel(ui)) { vm.playPrimary() }
            } else DisabledPill()
            IconPill(if (watched) "check_circle" else "check",
                if (watched) "Unmark all episodes watched" else "Mark all episodes watched") {
                // Unmarking applies immediately, but marking only raises the dialog flag; the
                // actual write happens in the dialog's confirm button.
                if (watched) vm.setEpisodesWatched(episodes, false) else confirm = true
            }
        } else {
            // A movie always gets an enabled play pill, whatever its progress.
            PrimaryPill(if (watchedMovie) "Watch again  ▣☆" else "Play  ▣☆") { vm.playPrimary() }
            IconPill(if (watchedMovie) "check_circle" else "check", if (watchedMovie) "Unmark watched" else "Mark watched") {
                vm.setMovieWatched(!watchedMovie)
            }
        }
        MyListPill(ui, vm)
    }
    // The confirm action and the count in the message both use the same episodes list from this
    // composition, so the number shown matches what gets marked. Cancel, the confirm action and
    // dismissal all clear the flag.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { Text("Mark all", Modifier.clickable { vm.setEpisodesWatched(episodes, true); confirm = false }.padding(12.dp), color = paper, style = MaterialTheme.typography.labelLarge) },
        dismissButton = { Text("Cancel", Modifier.clickable { confirm = false }.padding(12.dp), color = paperMuted, style = MaterialTheme.typography.labelLarge) },
        title = { Text("Mark all aired episodes watched?") },
        text = { Text("This marks ${episodes.size} released episodes. Specials and unreleased episodes stay untouched.") },
        containerColor = inkSurface, titleContentColor = paper, textContentColor = paperMuted,
    )

    val progress = ui.movieProgress
    // The bar shows only for a partly watched movie. For example, fraction 0.4 and watched false
    // draws a 40% bar, while fraction 0 or a watched movie hides it.
    if (!ui.isSeries && progress != null && progress.fraction > 0 && !progress.watched) {
        ProgressBar(progress.fraction.toFloat(), Modifier.padding(top = 10.dp).fillMaxWidth())
        Text(EpisodeLabels.remaining(progress.remainingMs), Modifier.padding(top = 4.dp), color = paperMuted, style = MaterialTheme.typography.labelMedium)
    }

    // Genre chips
    if (meta.allGenres.isNotEmpty()) Row(
        Modifier.padding(top = 14.dp).horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) { meta.allGenres.take(8).forEach { Badge(it) } }

    // Overview, expandable
    meta.description?.takeIf { it.isNotBlank() }?.let { desc ->
        var expanded by remember(desc) { mutableStateOf(false) }
        // The expanded flag is remembered per desc, so a new description starts collapsed again at
        // 5 lines, ending in an ellipsis.
        Text(desc, Modifier.padding(top = 14.dp).clickable { expanded = !expanded },
            color = paper.copy(alpha = 0.88f), style = MaterialTheme.typography.bodyLarge,
            maxLines = if (expanded) Int.MAX_VALUE else 5, overflow = TextOverflow.Ellipsis)
    }

    // Each line is capped: at most 8 cast members, 3 directors and 3 writers.
    PeopleLine("Cast", meta.cast.take(8))
    PeopleLine("Director", meta.allDirectors.take(3))
    PeopleLine("Writer", meta.allWriters.take(3))

    // Errors stay hidden while loading is still in progress, then appear as "source: message"
    // entries joined by two spaces.
    if (load.errors.isNotEmpty() && !load.loading) Text(
        load.errors.joinToString("  ") { "${it.sourceName}: ${it.message}" },
        Modifier.padding(top = 10.dp), color = paperMuted, style = MaterialTheme.typography.labelMedium,
    )
}

/** The main action: a filled pill. */
@Composable
private fun PrimaryPill(label: String, onClick: () -> Unit) {
    InkButton(label, onClick)
}

/** Stands in for the main action when nothing can be played yet. */
@Composable
private fun DisabledPill() {
    InkButton("Nothing to play yet", onClick = {}, enabled = false)
}

/** Round watched toggle; "check_circle" draws it marked, "check" unmarked. */
@Composable
private fun IconPill(icon: String, description: String, onClick: () -> Unit) {
    // RoundedCornerShape(50) means 50 percent corners, which makes the 48dp box a circle.
    val shape = RoundedCornerShape(50)
    Box(
        Modifier
            .size(48.dp)
            .clip(shape)
            .border(1.dp, goldHairline, shape)
            .semantics {
                // The glyph's own text is always "Watched", so this state-dependent description
                // and the button role are what accessibility services report.
                contentDescription = description
                role = Role.Button
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Only the exact string "check_circle" gets gold; any other icon value is drawn in the
        // muted colour.
        GlyphWord(GlyphKind.Check, "Watched", if (icon == "check_circle") gold else paperMuted, 14.dp, 9.sp)
    }
}

/** Adds the title to the shelf, or takes it off. */
@Composable
private fun MyListPill(ui: DetailsUi, vm: DetailsViewModel) {
    // Passes filled = false, unlike the primary pills, which use InkButton's default; the label
    // follows ui.inLibrary.
    InkButton(if (ui.inLibrary) "On your shelf" else "Add to shelf", vm::toggleLibrary, filled = false)
}
