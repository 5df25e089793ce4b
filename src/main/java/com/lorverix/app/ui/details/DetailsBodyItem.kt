package com.lorverix.app.ui.details

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorverix.app.data.repo.MetaLoad
import com.lorverix.app.domain.EpisodeLabels
import com.lorverix.app.domain.model.Meta
import com.lorverix.app.ui.common.Badge
import com.lorverix.app.ui.common.ErrorNote
import com.lorverix.app.ui.common.ProgressBar
import com.lorverix.app.ui.theme.inkSurface
import com.lorverix.app.ui.theme.paper
import com.lorverix.app.ui.theme.paperMuted

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.DetailsBodyItem(
    load: MetaLoad, vm: DetailsViewModel, ui: DetailsUi, watchedMovie: Boolean, meta: Meta,
) = Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
    if (load.loading) Text("Checking sources…", Modifier.padding(bottom = 8.dp), color = paperMuted, style = MaterialTheme.typography.labelMedium)
    if (load.allFailed) ErrorNote("Your sources could not be reached. Showing saved details.", Modifier.padding(bottom = 8.dp), vm::retry)

    val context = LocalContext.current
    // Released, non-special episodes are the ones counted for "all watched"
    val episodes = ui.states.filter { it.released && !it.isSpecial }
    // A series counts as watched only when it has at least one released, non-special episode and
    // all of them are watched, so a series with none shows the unwatched icon.
    val watched = if (ui.isSeries) episodes.isNotEmpty() && episodes.all { it.watched } else watchedMovie
    var confirm by remember { mutableStateOf(false) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (ui.isSeries) {
            // A null target means there is nothing to play, so a disabled pill stands in.
            val target = nextEpisodeTarget(ui.progress, ui.states)
            if (target != null) {
                // Saved progress takes priority, so the label says Resume whenever progress exists
                // and Play only otherwise.
                val label = ui.progress?.let { "Resume ${it.episodeLabel}" }
                    ?: "Play ${EpisodeLabels.short(ui.states, target.season, target.episode)}"
                PrimaryPill(if (ui.isPremium) "$label  ▣☆" else label) { vm.playEpisode(context, target.season, target.episode) }
            } else DisabledPill()
            IconPill(if (watched) "check_circle" else "check",
                if (watched) "Unmark all episodes watched" else "Mark all episodes watched") {
                // Unmarking happens at once, while marking goes through the confirmation dialog
                // first.
                if (watched) vm.unmarkAllEpisodes() else confirm = true
            }
        } else {
            PrimaryPill(if (watchedMovie) "Watch again  ▣☆" else "Play  ▣☆") { vm.playMovie(context) }
            IconPill(if (watchedMovie) "check_circle" else "check", if (watchedMovie) "Unmark watched" else "Mark watched") {
                if (watchedMovie) vm.unmarkMovieWatched() else vm.markMovieWatched()
            }
        }
        // The My List pill appears only when a catalog is configured.
        if (ui.catalog.configured) MyListPill(ui, vm)
    }
    // The dialog marks exactly the filtered episodes list, so the count it shows matches what gets
    // marked, and specials and unreleased episodes are left alone.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { Text("Mark all", Modifier.clickable { vm.markAllEpisodes(episodes.map { it.ref }); confirm = false }.padding(12.dp), color = paper, style = MaterialTheme.typography.labelLarge) },
        dismissButton = { Text("Cancel", Modifier.clickable { confirm = false }.padding(12.dp), color = paperMuted, style = MaterialTheme.typography.labelLarge) },
        title = { Text("Mark all aired episodes watched?") },
        text = { Text("This marks ${episodes.size} released episodes. Specials and unreleased episodes stay untouched.") },
        containerColor = inkSurface, titleContentColor = paper, textContentColor = paperMuted,
    )

    val progress = ui.movieProgress
    // The bar shows only for a movie that has been started but not finished, so zero progress and
    // finished movies show nothing.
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
        // The expanded flag is keyed on the description, so it collapses back to 5 lines when the
        // text changes.
        Text(desc, Modifier.padding(top = 14.dp).clickable { expanded = !expanded },
            color = paper.copy(alpha = 0.88f), style = MaterialTheme.typography.bodyLarge,
            maxLines = if (expanded) Int.MAX_VALUE else 5, overflow = TextOverflow.Ellipsis)
    }

    PeopleLine("Cast", meta.cast.take(8))
    PeopleLine("Director", meta.allDirectors.take(3))
    PeopleLine("Writer", meta.allWriters.take(3))

    // Per-source errors wait until loading ends, so a partial list is never shown while sources
    // are still answering.
    if (load.errors.isNotEmpty() && !load.loading) Text(
        load.errors.joinToString("  ") { "${it.sourceName}: ${it.message}" },
        Modifier.padding(top = 10.dp), color = paperMuted, style = MaterialTheme.typography.labelMedium,
    )
}
