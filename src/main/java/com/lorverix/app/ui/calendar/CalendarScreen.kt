/*
 * Renders the calendar tab as one lazy list: a header with a refresh action and a hide-watched
 * chip, then an empty-shelf prompt, a loading row, or day groups of episodes split into upcoming
 * and recently aired sections. CalendarScreen reads three flows from CalendarViewModel and passes
 * the raw agenda through CalendarFilters.filter with the hide-watched flag and the watched set. It
 * then hands the filtered day lists to dayItems. Each day becomes a DayBlock with a date tile and
 * a label, and each episode in it becomes an AgendaCard that opens its title through the Navigator
 * when tapped.
 */
package com.lorverix.app.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.lorverix.app.domain.CalendarFilters
import com.lorverix.app.domain.EpisodeLabels
import com.lorverix.app.domain.Ux
import com.lorverix.app.ui.common.ArtImage
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.InkChip
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.Tab
import com.lorverix.app.ui.nav.DockClearance as dockClearance
import com.lorverix.app.ui.nav.topBarInset
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.GoldHairline as goldHairline
import com.lorverix.app.ui.theme.InkSurface as inkSurface
import com.lorverix.app.ui.theme.OnAccent as onAccent
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

/** "Calendar" — upcoming and recent episodes for the series on the shelf. */
@Composable
fun CalendarScreen(navigator: Navigator) {
    val container = LocalContainer.current
    // The factory captures the container from the composition local. viewModel returns the
    // instance already stored for the current owner, so the initializer runs only when none exists
    // yet, and a later container value does not reach an existing model.
    val vm: CalendarViewModel = viewModel(
        factory = viewModelFactory {
            initializer { CalendarViewModel(container) }
        },
    )
    // Each flow is collected only while the lifecycle is at least STARTED. A new value in any of
    // the three recomposes the screen and reruns the filter below.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val hideWatched by vm.hideWatched.collectAsStateWithLifecycle()
    val watched by vm.watchedEpisodes.collectAsStateWithLifecycle()
    val raw = ui.agenda
    // A null agenda stays null, so the branch below shows the release-dates loading row. Otherwise
    // filtering runs here on every recomposition, so toggling the chip or a change in the watched
    // set re-filters the same raw agenda.
    val agenda = raw?.let { CalendarFilters.filter(it, hideWatched, watched) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = topBarInset(), bottom = dockClearance),
    ) {
        item {
            Row(
                Modifier.fillMaxWidth().padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Calendar",
                    style = MaterialTheme.typography.headlineMedium,
                    color = paper,
                    modifier = Modifier.weight(1f).padding(horizontal = 20.dp, vertical = 12.dp),
                )
                // Refresh, the chip and the count line all require a nonzero shelf count. An empty
                // shelf therefore shows only the title and subtitle above the empty block.
                if (ui.seriesOnShelf > 0) {
                    InkTextButton("Refresh", vm::refresh)
                }
            }
            Text(
                "New and recent episodes for the series on your shelf.",
                style = MaterialTheme.typography.bodyMedium,
                color = paperMuted,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            if (ui.seriesOnShelf > 0) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The chip passes the negation of the current value, so each tap flips the
                    // stored flag.
                    InkChip(
                        "Hide watched",
                        hideWatched,
                        { vm.setHideWatched(!hideWatched) },
                    )
                }
            }
            // This line needs both a filtered agenda and a nonempty shelf. For example, tracked 3
            // and series 5 render "3 of 5 series reported release dates."
            if (agenda != null && ui.seriesOnShelf > 0) {
                Text(
                    "${agenda.tracked} of ${agenda.series} series reported release dates.",
                    style = MaterialTheme.typography.labelMedium,
                    color = paperMuted,
                    modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 8.dp),
                )
            }
        }

        when {
            // Branch order matters here. The empty-shelf prompt wins only once loading has
            // finished, so a zero count during a load falls through to the loading row or the
            // lists instead of showing the prompt.
            !ui.loading && ui.seriesOnShelf == 0 -> item {
                EmptyBlock(
                    "No series on your shelf",
                    "Save a series and its upcoming episodes will show up here.",
                ) {
                    InkButton("Browse Today", { navigator.goTab(Tab.Today) })
                }
            }
            // This branch is reached when no agenda has arrived yet, either because the shelf is
            // nonempty or because a load is still running.
            agenda == null -> item(content = ReleaseDatesLoadingItem)
            else -> {
                // When both sections are empty, a loading row stands in while loading continues.
                // After loading ends, tracked picks the message: 0 gives the no-dates text, and
                // any positive count gives the nothing-due text.
                if (agenda.upcoming.isEmpty() && agenda.recent.isEmpty()) {
                    if (ui.loading) {
                        item(content = ReleaseDatesLoadingItemLine86)
                    } else {
                        item {
                            EmptyBlock(
                                "Nothing scheduled",
                                if (agenda.tracked == 0)
                                    "None of your shelf series has episode dates from your sources."
                                else "No episodes aired in the last week or are due soon.",
                            )
                        }
                    }
                }
                // Upcoming days are emitted before recently aired ones. Each section appears under
                // its own header and only when it is nonempty.
                if (agenda.upcoming.isNotEmpty()) {
                    item(content = UpcomingHeaderItem)
                    dayItems(agenda.upcoming, navigator)
                }
                if (agenda.recent.isNotEmpty()) {
                    item(content = RecentlyAiredHeaderItem)
                    dayItems(agenda.recent, navigator)
                }
                // While loading continues after some results have arrived, a trailing loading row
                // is appended below whatever sections already exist.
                if (ui.loading) {
                    item(content = MoreSeriesLoadingItem)
                }
            }
        }
    }
}

/**
 * Adds one lazy item per day, in list order. Keys join epochDay and diff, so epochDay 19800 with
 * diff 2 gives "d198002". LazyColumn requires keys to be unique across all its items, including
 * those from both the upcoming and recent calls.
 */
private fun LazyListScope.dayItems(days: List<Ux.AgendaDay>, navigator: Navigator) {
    items(days.size, key = { "d${days[it].epochDay}${days[it].diff}" }) { i ->
        DayBlock(days[i], navigator)
    }
}

@Composable
private fun DayBlock(
    day: Ux.AgendaDay,
    navigator: Navigator,
) {
    // A diff of zero marks the highlighted day: its tile turns vermilion with onAccent text. Every
    // other day keeps the ink surface, the gold hairline and the paper colours.
    val selected = day.diff == 0
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The tile is a fixed 52dp wide. Clip, background and border share the 8dp rounded shape,
        // so the fill and the outline follow the same corners.
        Column(
            Modifier
                .width(52.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (selected) vermilion else inkSurface,
                    RoundedCornerShape(8.dp),
                )
                .border(0.5.dp, if (selected) vermilion else goldHairline, RoundedCornerShape(8.dp))
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                Ux.dayOfMonth(day.epochDay).toString(),
                style = MaterialTheme.typography.titleLarge,
                color = if (selected) onAccent else paper,
            )
            Text(
                Ux.monthShort(day.epochDay).uppercase(),
                style = MaterialTheme.typography.labelMedium,
                color = if (selected) onAccent else paperMuted,
            )
        }

        Column(
            Modifier.weight(1f).padding(start = 12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // For a diff of -1, 0 or 1, the label is followed by the short weekday, short month
            // and day of month, so label L becomes "L  ·  weekday, month day". Other days show the
            // label alone. The whole string is uppercased before display.
            Text(
                (if (day.diff in -1..1) {
                    "${day.label}  ·  ${Ux.weekdayShort(day.epochDay)}, ${Ux.monthShort(day.epochDay)} ${Ux.dayOfMonth(day.epochDay)}"
                } else {
                    day.label
                }).uppercase(),
                style = MaterialTheme.typography.labelMedium,
                color = gold,
            )
            // Cards are laid out eagerly inside the day's single lazy item, so a day with many
            // episodes composes all of its cards at once.
            day.items.forEach { item ->
                AgendaCard(item, navigator)
            }
        }
    }
}

@Composable
private fun AgendaCard(
    item: Ux.AgendaItem,
    navigator: Navigator,
) {
    val shape = RoundedCornerShape(10.dp)
    // The status is computed once, so the visible chip and the accessibility description show the
    // same text.
    val status = Ux.airStatus(item.diff)
    // Merging descendants makes accessibility services announce the row as one node whose
    // description joins the name, the episode line and the status. Tapping opens the title by
    // mediaId, and a blank type is sent as "series".
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(inkSurface, shape)
            .border(0.5.dp, goldHairline, shape)
            .semantics(mergeDescendants = true) {
                contentDescription =
                    "${item.name}, ${EpisodeLabels.line(item.season, item.episode, item.video.displayTitle)}, $status"
            }
            .clickable { navigator.openTitle(item.type.ifBlank { "series" }, item.mediaId) }
            .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A width of 48dp with a 2:3 aspect ratio gives a poster 72dp tall.
        ArtImage(
            item.poster,
            item.name,
            Modifier
                .width(48.dp)
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(5.dp)),
        )
        Column(
            Modifier.weight(1f).padding(start = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                item.name,
                style = MaterialTheme.typography.titleMedium,
                color = paper,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                EpisodeLabels.line(item.season, item.episode, item.video.displayTitle),
                style = MaterialTheme.typography.bodyMedium,
                color = paperMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.size(6.dp))
            val chipShape = RoundedCornerShape(4.dp)
            // The status chip mirrors the day tile's highlight. When item.diff is 0 it uses
            // vermilion with onAccent text; otherwise it uses the ink surface with gold text,
            // always inside a gold hairline border.
            Text(
                status,
                style = MaterialTheme.typography.labelMedium,
                color = if (item.diff == 0) onAccent else gold,
                textAlign = TextAlign.Start,
                modifier = Modifier
                    .background(
                        if (item.diff == 0) vermilion else inkSurface,
                        chipShape,
                    )
                    .border(0.5.dp, goldHairline, chipShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}
