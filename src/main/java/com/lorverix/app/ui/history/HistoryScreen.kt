/*
 * Renders the watch history as a scrolling list grouped by day, with per-row actions to mark
 * entries watched or unwatched and to remove them. HistoryScreen gets a HistoryViewModel built
 * from the ambient container and collects its ui state. From that state it shows a loading line,
 * an empty message, or day headings, each followed by HistoryRow items. Rows hold only their own
 * menu flag and report clicks, toggles and removals through lambdas, so all data changes go
 * through the view model. titleLookup is a separate suspend helper that collects cached metas
 * keyed by (type, titleId).
 */
package com.lorverix.app.ui.history

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorverix.app.AppContainer
import com.lorverix.app.domain.HistoryItem
import com.lorverix.app.domain.HistoryLogic
import com.lorverix.app.domain.model.Meta
import com.lorverix.app.domain.model.ProgressEntry
import com.lorverix.app.ui.common.Badge
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.common.IconCircleButton
import com.lorverix.app.ui.common.ArtImage
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.common.ProgressBar
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.DockClearance as dockClearance
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import kotlinx.coroutines.launch

/**
 * Resolves cached metas for the distinct (type,titleId) pairs in [rows], so each
 * row can show the real title/poster.
 */
suspend fun AppContainer.titleLookup(
    rows: List<ProgressEntry>,
): Map<Pair<String, String>, Meta> {
    // Only pairs whose cached lookup returns a meta get an entry, so callers must handle keys that
    // are missing from the result.
    val out = HashMap<Pair<String, String>, Meta>()
    // distinct() means several rows with equal type and titleId cost a single cache lookup and map
    // to one shared meta.
    for (e in rows.map { it.type to it.titleId }.distinct()) {
        metas.cached(e.first, e.second)?.let { out[e] = it }
    }
    // An empty rows list gives an empty map.
    return out
}

@Composable
fun HistoryScreen(navigator: Navigator) {
    val c = LocalContainer.current
    // viewModel() reuses the instance already stored for this owner, so the initializer, and with
    // it the capture of container c, runs only the first time.
    val vm: HistoryViewModel = viewModel(factory = viewModelFactory { initializer { HistoryViewModel(c) } })
    // Collection pauses while the lifecycle is below STARTED, so ui may lag behind the view model
    // until the screen is visible again.
    val ui by vm.ui.collectAsStateWithLifecycle()
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, so it needs a coroutine; this scope
    // is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(top = 8.dp, bottom = dockClearance),
        ) {
            item {
                Text(
                    "History",
                    color = paper,
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier
                        .semantics { heading() }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                )
            }
            // loaded is checked before emptiness, so an empty list before the first load shows
            // "Loading…" rather than "Nothing watched yet".
            if (!ui.loaded) {
                item {
                    Text(
                        "Loading\u2026",
                        color = paperMuted,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(20.dp),
                    )
                }
            } else if (ui.days.isEmpty()) {
                item {
                    Text(
                        "Nothing watched yet",
                        color = paperMuted,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(20.dp),
                    )
                }
            } else {
                for (day in ui.days) {
                    // Keys must be unique across the whole list, row keys included; for example,
                    // epochDay 19000 gives "d19000".
                    item(key = "d" + day.epochDay) {
                        // Heading semantics: TalkBack jumps between date groups.
                        Text(
                            day.label,
                            color = paperMuted,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .semantics { heading() }
                                .padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 4.dp),
                        )
                    }
                    // A row keeps its remembered menu state under its key when rows above it
                    // change; a duplicate key anywhere in the list makes LazyColumn fail.
                    items(day.items, key = { it.key }) { item ->
                        HistoryRow(
                            item,
                            onClick = { navigator.openTitle(item.entry.type, item.entry.titleId) },
                            onToggleWatched = { vm.setWatched(item, !item.entry.watched) },
                            onRemove = {
                                vm.remove(item)
                                scope.launch { snackbar.showSnackbar("Removed from history") }
                            },
                        )
                    }
                }
            }
        }
        // Placed after the list in the Box so it draws on top, lifted by the same dockClearance
        // used as the list's bottom padding.
        SnackbarHost(
            snackbar,
            Modifier.align(Alignment.BottomCenter).padding(bottom = dockClearance),
        )
    }
}

@Composable
private fun HistoryRow(
    item: HistoryItem,
    onClick: () -> Unit,
    onToggleWatched: () -> Unit,
    onRemove: () -> Unit,
) {
    // Per-row menu flag; the long press and the chevron button both set it, and dismissing or
    // choosing an item clears it.
    var menu by remember { mutableStateOf(false) }
    val e = item.entry
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .combinedClickable(onLongClick = { menu = true }, onClick = onClick)
                .semantics {
                    // Named row actions mirror the overflow menu so TalkBack
                    // users get the same controls.
                    customActions = listOf(
                        CustomAccessibilityAction(if (e.watched) "Mark unwatched" else "Mark watched") {
                            // Returning true tells accessibility services the action was handled.
                            onToggleWatched(); true
                        },
                        CustomAccessibilityAction("Remove from history") {
                            onRemove(); true
                        },
                    )
                }
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The poster has a fixed 48×72 dp size, so rows keep the same layout whatever image
            // loads.
            ArtImage(
                src = item.poster,
                label = item.title,
                modifier = Modifier.width(48.dp).height(72.dp).clip(RoundedCornerShape(5.dp)),
            )
            // weight(1f) gives the text column the width left after the poster, badge and button,
            // so long titles wrap or ellipsize instead of pushing the button out.
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text(item.title, color = paper, style = MaterialTheme.typography.titleMedium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A null subtitle skips the line entirely rather than leaving a blank gap.
                item.subtitle?.let {
                    Text(it, color = paperMuted, style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(
                    HistoryLogic.statusLine(e),
                    color = paperMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The bar shows only for unwatched entries with a positive duration; a fraction of
                // 0.25 draws a quarter-filled bar.
                if (!e.watched && e.durationMs > 0) {
                    ProgressBar(
                        progress = e.fraction.toFloat(),
                        modifier = Modifier.padding(top = 6.dp).width(120.dp),
                    )
                }
            }
            // Watched entries show the badge instead of a progress bar, since the bar's condition
            // excludes them.
            if (e.watched) {
                Badge("Seen")
            }
            // A 48 dp size meets the common minimum touch target, and the description includes the
            // title so each row's button is distinguishable to screen readers.
            IconCircleButton(GlyphKind.ChevronDown, "More actions for ${item.title}", "More",
                onClick = { menu = true }, tint = paperMuted, size = 48.dp)
        }
        // Placed inside the row's Box, so the menu opens anchored to this row.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text(if (e.watched) "Mark unwatched" else "Mark watched") },
                onClick = { menu = false; onToggleWatched() },
            )
            // Same removal path as the accessibility action, so both routes trigger the snackbar
            // in HistoryScreen.
            DropdownMenuItem(
                text = { Text("Remove from history") },
                onClick = { menu = false; onRemove() },
            )
        }
    }
}
