/*
 * Renders a title's details page in Compose: a header with art and a Share action, a body, and for
 * series an episode list, with a bottom sheet of streams and a resume dialog on top. DetailsScreen
 * gets a DetailsViewModel keyed by type and id, collects its ui, sheet and ask flows, and passes
 * each one-shot event to that event's handle method. Every tap goes back into the view model,
 * which drives those three flows. The streams sheet keeps its own sort override, quality and
 * language filters and expanded keys. It filters and then sorts each list, and shows either one
 * flat list or per-source groups capped at the top streams. Failed plugins are gathered into one
 * aggregate block; other failed sources get their own retry rows.
 */
package com.lorverix.app.ui.details

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorverix.app.data.repo.SourceStreams
import com.lorverix.app.data.repo.SourceStreamsState
import com.lorverix.app.data.repo.StreamItem
import com.lorverix.app.data.repo.StreamRepository
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.data.settings.StreamGrouping
import com.lorverix.app.domain.EpisodeLabels
import com.lorverix.app.domain.EpisodeState
import com.lorverix.app.domain.PlayKind
import com.lorverix.app.domain.StreamFilters
import com.lorverix.app.domain.StreamKind
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.Meta
import com.lorverix.app.domain.plugins.PluginFailures
import com.lorverix.app.ui.common.BackTextButton
import com.lorverix.app.ui.common.Badge
import com.lorverix.app.ui.common.CenterLoading
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.common.ErrorNote
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.common.Glyph
import com.lorverix.app.ui.common.ArtImage
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.common.ProgressBar
import com.lorverix.app.ui.common.SectionHeader
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.player.logic.TimeFormat
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.GoldHairline as goldHairline
import com.lorverix.app.ui.theme.Ink as ink
import com.lorverix.app.ui.theme.InkSurface as inkSurface
import com.lorverix.app.ui.theme.OnAccent as onAccent
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

/** Origin for share links. */
private const val SHARE_ORIGIN = "https://share.example"

/** Streams shown per group before "show more". */
private const val TOP_STREAMS = 5

/**
 * Entry composable for one title. The body appears once there is a load state and either meta is
 * present or loading has finished. The streams sheet and the resume dialog are drawn after the Box
 * and do not depend on that branch, so they can appear over the body, the loading view or the
 * error view.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailsScreen(type: String, id: String, extra: String?, navigator: Navigator) {
    val container = LocalContainer.current
    // The key holds type and id, so each title gets its own view model in the current store owner.
    // Without the key, opening another title from the same owner would reuse the first title's
    // view model. The factory runs only when no view model exists yet for that key.
    val vm: DetailsViewModel = viewModel(
        key = "details:$type:$id",
        factory = viewModelFactory {
            initializer {
                // createSavedStateHandle is called inside the initializer, so the view model gets
                // the saved state for this key.
                DetailsViewModel(container, type, id, extra, this.createSavedStateHandle())
            }
        },
    )
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the UI
    // stops updating in the background.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val sheet by vm.sheet.collectAsStateWithLifecycle()
    val ask by vm.ask.collectAsStateWithLifecycle()

    val context = LocalContext.current
    // One-shot events from the view model.
    LaunchedEffect(vm) {
        // The collection restarts only when the view model instance changes. Each event's handle
        // gets the Activity context and the effect's coroutine scope.
        vm.eventFlow.collect { event -> event.handle(context, this) }
    }

    val meta = ui.meta
    val load = ui.load

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Traced cases: no load yet shows the spinner; a load that is still running with no meta
        // shows the spinner; meta that is present is shown even while loading continues; a
        // finished load with no meta takes the error branch.
        if (load != null && (meta != null || !load.loading)) {
            // Reaching this point with null meta means loading finished and no source returned
            // details, so Try again starts the load again.
            if (meta == null) {
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    BackBar(navigator)
                    EmptyBlock(
                        title = "Could not open this title",
                        message = "No source had details for it. Check your connection or your sources.",
                    ) {
                        InkButton("Try again", onClick = vm::reload)
                    }
                }
            } else {
                DetailsBody(vm, ui, navigator)
            }
        } else {
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                BackBar(navigator)
                CenterLoading(Modifier, "Opening")
            }
        }
    }

    // ── Streams sheet ──
    sheet?.let { sh ->
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // The sheet is composed whenever the sheet flow holds a value. Dismissing it asks the view
        // model to clear that value instead of hiding the sheet locally, so the flow alone decides
        // whether the sheet is open.
        ModalBottomSheet(
            onDismissRequest = vm::dismissSheet,
            sheetState = sheetState,
            containerColor = ink,
            contentColor = paper,
        ) {
            StreamsSheetContent(sh, ui, vm)
        }
    }

    // ── Series resume check ──
    ask?.let { askState ->
        AlertDialog(
            onDismissRequest = vm::cancelAsk,
            confirmButton = { InkTextButton("Resume", { vm.resumeChoice(true) }) },
            dismissButton = {
                InkTextButton("Start over", { vm.resumeChoice(false) }, color = paperMuted)
            },
            title = { Text("Resume where you left off?") },
            text = { Text("You stopped at ${TimeFormat.clock(askState.positionMs)}.") },
            containerColor = inkSurface,
            titleContentColor = paper,
            textContentColor = paperMuted,
        )
    }
}

/**
 * Back button on the left. The weighted Spacer pushes the optional trailing content to the far end
 * of the row.
 */
@Composable
private fun BackBar(nav: Navigator, trailing: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackTextButton(nav::back)
        Spacer(Modifier.weight(1f))
        if (trailing != null) trailing()
    }
}

/** Backdrop, poster, title, year, runtime and rating, under the back bar with Share. */
@Composable
private fun DetailsHeader(meta: Meta, nav: Navigator) {
    // The context is captured so the Share click can start the chooser activity.
    val context = LocalContext.current
    Box(Modifier.fillMaxWidth()) {
        // The backdrop falls back to the poster when there is no background. The Box draws the
        // column after it, so the text and poster sit on top of the dimmed 16:9 image.
        ArtImage(
            meta.background ?: meta.poster, meta.title,
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).alpha(0.4f),
        )
        Column(Modifier.fillMaxWidth().statusBarsPadding()) {
            BackBar(nav) {
                // Builds a plain-text ACTION_SEND with the title as subject and a link from
                // Ux.shareUrl as text. createChooser makes the system show its picker each time.
                InkTextButton("Share", onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, meta.title)
                        .putExtra(Intent.EXTRA_TEXT, Ux.shareUrl(SHARE_ORIGIN, meta.type, meta.id))
                    context.startActivity(Intent.createChooser(send, "Share title"))
                })
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                ArtImage(
                    meta.poster, meta.title,
                    Modifier.width(110.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)),
                )
                // weight(1f) gives the text column all the width left after the 110dp poster.
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    Text(
                        meta.title, color = paper, style = MaterialTheme.typography.headlineSmall,
                        overflow = TextOverflow.Ellipsis, maxLines = 3,
                    )
                    // A blank runtime counts as missing. With year Y and runtime R the line reads
                    // "Y · R", with only one of them just that one, and with neither the line is
                    // left out.
                    val facts = listOfNotNull(meta.displayYear, meta.runtime?.takeIf(String::isNotBlank))
                    if (facts.isNotEmpty()) {
                        Text(
                            facts.joinToString(" · "), Modifier.padding(top = 4.dp),
                            color = paperMuted, style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // A blank rating is treated like a missing one, so no star is shown.
                    meta.imdbRating?.takeIf(String::isNotBlank)?.let { rating ->
                        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Glyph(GlyphKind.Star, tint = gold, size = 14.dp)
                            Text(
                                rating, Modifier.padding(start = 4.dp),
                                color = gold, style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SeriesHeader() {
    SectionHeader("Episodes")
}

/** Sheet title: the title, the episode line, and how far the sources have got. */
@Composable
private fun StreamsHeader(ui: DetailsUi, sheet: StreamsSheet) {
    // The title falls back to "Streams" when meta is missing.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(
            ui.meta?.title ?: "Streams", color = paper, style = MaterialTheme.typography.titleLarge,
            overflow = TextOverflow.Ellipsis, maxLines = 2,
        )
        // A blank target label draws no line at all instead of an empty Text.
        sheet.target.label.takeIf(String::isNotBlank)?.let {
            Text(it, color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        }
        val result = sheet.result
        // Shown only while a result exists and is not done. Pending 1 reads "Asking 1 more
        // source…", and pending 3 reads "Asking 3 more sources…".
        if (result != null && !result.done) {
            Text(
                "Asking ${result.pending} more source" + if (result.pending > 1) "s…" else "…",
                Modifier.padding(top = 4.dp),
                color = gold, style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
private fun AutoPendingNote() {
    Text(
        "Picking the best stream for you…",
        Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        color = gold, style = MaterialTheme.typography.labelLarge,
    )
}

/** Nothing has answered yet. */
@Composable
private fun StreamsEmptyNote() {
    // Used while there is no result yet.
    CenterLoading(Modifier, "Looking for streams")
}

@Composable
private fun NoSourcesNote() {
    EmptyBlock(
        title = "No sources for streams",
        message = "None of your sources offers streams for this title. Add one that does in You.",
    )
}

/** Source name over its group; a loaded group shows how many streams it gave. */
@Composable
private fun SourceGroupHeader(group: SourceStreams) {
    // Only a Loaded group gets a count; Loading and Failed groups show only the name. For example,
    // 1 reads "1 stream" and 0 reads "0 streams".
    val count = (group.state as? SourceStreamsState.Loaded)?.items?.size
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f, fill = false) lets a long name shrink and ellipsize, so the badge and count
        // stay visible, without stretching a short name.
        Text(
            group.source.displayName, Modifier.weight(1f, fill = false),
            color = gold, style = MaterialTheme.typography.labelLarge,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        if (group.source.isPlugin) Badge("plugin")
        if (count != null) {
            Text(
                "$count stream" + if (count == 1) "" else "s",
                color = paperMuted, style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** Adds [key] to the expanded set, or removes it when present. */
internal fun toggle(expanded: MutableState<Set<String>>, key: String) {
    // The set is replaced rather than changed in place, so the MutableState gets a new value and
    // triggers recomposition. For example, {"all"} toggled with "g1" becomes {"all", "g1"}, and
    // toggling "all" then leaves {"g1"}.
    expanded.value = if (key in expanded.value) expanded.value - key else expanded.value + key
}

@Composable
private fun DetailsBody(vm: DetailsViewModel, ui: DetailsUi, nav: Navigator) {
    // The non-null assertions rely on DetailsScreen calling this only after it has checked that
    // both meta and load are present.
    val m = ui.meta!!
    val l = ui.load!!
    val progress = ui.movieProgress
    // With no movie progress, watched is false.
    val watched = progress?.watched == true
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
        item { DetailsHeader(m, nav) }
        item { DetailsBodyItem(l, vm, ui, watched, m) }
        // Episodes only for series.
        if (ui.isSeries) {
            item { SeriesHeader() }
            // SeasonHeader's result is invoked with the item scope as its receiver.
            item { SeasonHeader(ui, vm)(this) }
            // Up next: the play target's episode while it is unwatched.
            val upNextVideoId = ui.playTarget?.episode?.takeIf { !it.watched }?.videoId
            val episodes = ui.episodes
            // The key joins season, episode and videoId. LazyColumn keys must be unique, and two
            // episodes with the same number in different seasons still get different keys this
            // way.
            items(
                episodes,
                key = { e -> "${e.season}:${e.episode}:${e.videoId}" },
            ) { ep ->
                EpisodeRow(
                    e = ep,
                    upNext = ep.videoId == upNextVideoId,
                    onPlay = { vm.playEpisode(ep) },
                    onToggleWatched = { vm.setEpisodeWatched(ep, !ep.watched) },
                )
            }
        }
    }
}

@Composable
internal fun PeopleLine(s: String, list: List<String>) {
    // An empty list draws nothing, not even the label. The label sits in a fixed 68dp column so
    // the name lists of several lines line up.
    if (list.isEmpty()) return
    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
        Text(s, Modifier.width(68.dp),
            color = gold, style = MaterialTheme.typography.labelLarge)
        Text(list.joinToString(", "),
            color = paperMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    }
}

/**
 * Traced: null gives "Season", 0 gives "Specials", and 3 gives "Season 3".
 */
internal fun seasonLabel(s: Int?): String = when (s) {
    null -> "Season"; 0 -> "Specials"; else -> "Season $s"
}

/**
 * An episode play target wins and uses its episode code. Otherwise the movie progress decides.
 * Watched at position 0 gives "Watch again". Any position above 0 gives "Resume", even when
 * watched is true. Everything else, including no progress, gives "Play".
 */
internal fun primaryLabel(ui: DetailsUi): String {
    val pt = ui.playTarget
    if (pt?.episode != null) {
        val code = EpisodeLabels.code(pt.episode.season, pt.episode.episode)
        // The when covers every PlayKind. WatchAgain leaves out the episode code, while Resume,
        // Next and Start include it.
        return when (pt.kind) { PlayKind.Resume -> "Resume $code"; PlayKind.Next, PlayKind.Start -> "Play $code"; PlayKind.WatchAgain -> "Watch again" }
    }
    val p = ui.movieProgress
    if (p != null && p.watched && p.positionMs == 0L) return "Watch again"
    if (p != null && p.positionMs > 0L) return "Resume"
    return "Play"
}

/**
 * Tap plays the episode; long-press opens a menu that toggles watched.
 */
@Composable
private fun EpisodeRow(
    e: EpisodeState,
    upNext: Boolean,
    onPlay: () -> Unit,
    onToggleWatched: () -> Unit,
) {
    // Whether the menu is open is remembered per row, so only the pressed episode shows its menu.
    var menu by remember { mutableStateOf(false) }
    Box {
        // Semantics and click come before the padding, so the padding is part of the touch target.
        // The alpha at the end dims unreleased episodes to half, but they stay clickable.
        Row(
            Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) {
                    // Null parts are dropped before joining, e.g. "Episode 3, <title>, in
                    // progress". Release is checked first, so an unreleased episode reads "not
                    // released yet" even if it is marked watched.
                    contentDescription = listOfNotNull(
                        "Episode ${e.episode}",
                        e.video.displayTitle,
                        when {
                            !e.released -> "not released yet"
                            e.watched -> "watched"
                            e.inProgress -> "in progress"
                            else -> null
                        },
                    ).joinToString(", ")
                }
                .combinedClickable(
                    onLongClickLabel = if (e.watched) "Mark as unwatched" else "Mark as watched",
                    onLongClick = { menu = true },
                    onClick = onPlay,
                )
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .alpha(if (e.released) 1f else 0.5f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumbnail is dimmed on its own when watched, so a watched unreleased row ends up
            // at 0.5 × 0.5. The progress strip is drawn only for a fraction above 0 on an episode
            // not yet watched.
            Box(
                Modifier.width(120.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp))
                    .alpha(if (e.watched) 0.5f else 1f),
                contentAlignment = Alignment.TopStart,
            ) {
                ArtImage(
                    src = e.video.thumbnail,
                    label = e.episode.toString(),
                    modifier = Modifier.fillMaxSize(),
                )
                // Episode-progress strip.
                if (e.fraction > 0.0 && !e.watched) ProgressBar(e.fraction.toFloat(),
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                )
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                if (upNext) {
                    Text(
                        "Up next",
                        modifier = Modifier.padding(bottom = 3.dp)
                            .background(vermilion, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = onAccent, style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Without a display title the line falls back to the number, e.g. "4. Episode 4".
                Text(
                    text = "${e.episode}. ${e.video.displayTitle ?: "Episode ${e.episode}"}",
                    color = paper, style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                // Checked in priority order: unreleased, then watched, then in progress, then
                // release text. Remaining time is clamped at 0, so a position past the duration
                // never gives a negative value. The release text keeps only its first ten
                // characters, and a null release shows no subtitle.
                val sub = when {
                    !e.released -> "Not released yet"
                    e.watched -> "Watched"
                    e.inProgress ->
                        EpisodeLabels.remaining((e.durationMs - e.positionMs).coerceAtLeast(0L))
                    else -> e.video.released?.take(10)
                }
                if (sub != null) {
                    Text(sub, color = if (e.watched) gold else paperMuted,
                        style = MaterialTheme.typography.labelMedium)
                }
                e.video.displayOverview?.let {
                    Text(it, color = paperMuted, style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis, maxLines = 2)
                }
            }
        }
        // The menu is anchored to the row's Box. Its item closes the menu before it calls the
        // toggle.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text(if (e.watched) "Mark as unwatched" else "Mark as watched") },
                onClick = { menu = false; onToggleWatched() },
            )
        }
    }
}

// ── Streams sheet ──

/** Sort rank: direct streams first, other playable ones next, disabled last. */
internal fun usability(st: StreamItem): Int = when {
    // Disabled is checked first, so a disabled Direct stream still ranks 2.
    !st.enabled -> 2
    st.kind == StreamKind.Direct -> 0
    else -> 1
}

/**
 * The sort override, filters and expanded keys are remembered inside the sheet content, so they
 * reset once the sheet leaves composition. Each list shown is filtered first and then sorted.
 * Controls appear only when there is more than one stream.
 */
@Composable
private fun StreamsSheetContent(sheet: StreamsSheet, ui: DetailsUi, vm: DetailsViewModel) {
    val settings: AppSettings = ui.settings
    val result = sheet.result
    // Sort override and expanded groups.
    val sortState = remember { mutableStateOf<Ux.Sort?>(null) }
    // Holds the "all" key for the flat list and a "g"-plus-source-id key for each expanded group.
    val expandedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val sort by sortState
    val expanded by expandedState
    // Chosen quality and language filters.
    val qualityState = remember { mutableStateOf<String?>(null) }
    val languageState = remember { mutableStateOf<String?>(null) }
    val qualityChosen by qualityState
    val languageChosen by languageState

    // The one-argument local function calls the top-level two-argument toggle; overload resolution
    // by argument count picks it.
    fun toggle(key: String) { toggle(expandedState, key) }

    // With a user sort, Ux.sortStreams gets four selectors: the usability rank, the resolution
    // height, the size in bytes (both 0 when missing) and the source name. Without one, the saved
    // streamSort setting decides the order.
    fun applySort(list: List<StreamItem>): List<StreamItem> =
        sort?.let {
            Ux.sortStreams(
                list, it,
                ::usability,
                { st -> st.quality.resolution?.height ?: 0 },
                { st -> st.quality.sizeBytes ?: 0L },
                { st -> st.source.displayName },
            )
        } ?: StreamRepository.sort(list, settings.streamSort)

    // Filtering runs before sorting, so the sort only sees streams that match the chosen quality
    // and language.
    fun sorted(list: List<StreamItem>): List<StreamItem> =
        applySort(StreamFilters.apply(list, qualityChosen, languageChosen))

    LazyColumn(
        Modifier.fillMaxWidth().navigationBarsPadding(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // The header is always the first item, whatever state the result is in.
        item { StreamsHeader(ui, sheet) }
        if (sheet.autoPending) item { AutoPendingNote() }

        // return@LazyColumn leaves only the list-builder lambda, so the sheet shows just the
        // header, the optional auto note and this loading note.
        if (result == null) {
            item { StreamsEmptyNote() }
            return@LazyColumn
        }
        // With no groups at all, no source was asked for streams.
        if (result.groups.isEmpty()) {
            item { NoSourcesNote() }
            return@LazyColumn
        }
        // The groups exist here but found nothing, so the empty-streams item is added and the
        // lists below stay empty.
        if (result.isEmpty) item { EmptyStreamsItem(result, vm)(this) }

        // ── Controls: preferred sort + advanced filters ──
        val hasList = result.items.size > 1
        // The count is taken over all items before any filters, so a single stream gets no sort
        // row.
        if (hasList) {
            item { StreamsSortRow(sortState, expandedState) }
        }
        // The options come from the unfiltered items, so choosing one quality does not remove the
        // other choices.
        val qualities = StreamFilters.qualityOptions(result.items)
        val languages = StreamFilters.languageOptions(result.items)
        // The filter row needs more than one stream and at least two qualities or two languages.
        if (hasList && (qualities.size > 1 || languages.size > 1)) {
            item {
                with(StreamsSheetFilterRow(qualities, languages, qualityState, expandedState, languageState)) {
                    Content()
                }
            }
        }

        // A chosen sort always shows one flat list.
        val flatMode = settings.streamGrouping == StreamGrouping.FlatSorted || sort != null
        if (flatMode) {
            // A stream is dropped only when the hide setting is on and the stream is disabled;
            // every enabled stream is kept.
            val all = sorted(result.items.filter { !(settings.hideNonPlayableStreams && !it.enabled) })
            // TOP_STREAMS is 5. For example, 12 streams show 5 rows and a "Show 7 more streams"
            // row until expanded.
            val sp = Ux.splitTop(all, TOP_STREAMS)
            val showAll = "all" in expanded
            val shown = if (showAll) all else sp.top
            // In flat mode one list holds streams from all sources, so the stream keys must be
            // unique across sources.
            items(shown, key = { it.key }) { st ->
                // The flat list has no group headers, so each row names its source.
                StreamRow(st, settings.showRawStreamDescription, true) { vm.onStreamClick(st) }
            }
            // The row stays after expanding so the list can be collapsed again.
            if (sp.rest.isNotEmpty()) item(key = "more-all") {
                ShowMoreRow(showAll, sp.rest.size) { toggle("all") }
            }
            // In-flight/failed sources are quiet trailing rows in flat mode.
            for (group in result.groups) {
                val st = group.state
                // The "l" and "f" prefixes keep the loading and failed rows for one source apart.
                if (st is SourceStreamsState.Loading) item(key = "l${group.source.id}") {
                    Text("Asking ${group.source.displayName}…",
                        Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        color = paperMuted, style = MaterialTheme.typography.bodyMedium)
                }
                // Failed plugins are left out here because the aggregate block below shows them.
                if (st is SourceStreamsState.Failed && !group.source.isPlugin) item(key = "f${group.source.id}") {
                    SourceFailedRow(group.source.displayName, st.message, vm::retryStreams)
                }
            }
        } else {
            for (group in result.groups) {
                // Failed plugins are shown in the aggregate row below.
                if (group.source.isPlugin && group.state is SourceStreamsState.Failed) continue
                // Each group except a failed plugin gets its header before its rows.
                item(key = "h${group.source.id}") { SourceGroupHeader(group) }
                when (val st = group.state) {
                    SourceStreamsState.Loading -> item(key = "l${group.source.id}") {
                        SourceLoadingRow(group.source.displayName)
                    }
                    is SourceStreamsState.Failed -> item(key = "f${group.source.id}") { FailedSourceItem(group, st, vm)(this) }
                    is SourceStreamsState.Loaded -> {
                        // Each group is filtered and sorted separately, so the sort never mixes
                        // sources.
                        var rows = sorted(
                            st.items.filter { !(settings.hideNonPlayableStreams && !it.enabled) },
                        )
                        // A Loaded group whose rows are all filtered or hidden, or that loaded
                        // with no items, shows this note.
                        if (rows.isEmpty()) item(key = "e${group.source.id}") {
                            Text(
                                "No streams match the current filters.",
                                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                                color = paperMuted, style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        val split = Ux.splitTop(rows, TOP_STREAMS)
                        // The same id-based value is the group's entry in the expanded set and,
                        // with a "more" prefix, the key of its show-more item, e.g. source "x"
                        // gives "gx" and "moregx".
                        val key = "g${group.source.id}"
                        val isExpanded = key in expanded
                        // When collapsed, the rows are cut to the top part of the split.
                        if (!isExpanded) rows = split.top
                        items(rows, key = { it.key }) { s ->
                            // The group header already names the source.
                            StreamRow(s, settings.showRawStreamDescription, false) { vm.onStreamClick(s) }
                        }
                        if (split.rest.isNotEmpty()) {
                            item(key = "more$key") {
                                ShowMoreRow(isExpanded, split.rest.size) { toggle(key) }
                            }
                        }
                    }
                }
            }
        }
        // All plugin failures are collected into one aggregate row.
        val pluginFailures = result.groups.mapNotNull { g ->
            (g.state as? SourceStreamsState.Failed)
                ?.takeIf { g.source.isPlugin }
                ?.let { g.source.displayName to it.message }
        }
        // Built in group order from Failed plugin groups only, as name and message pairs, and
        // shown in both flat and grouped mode.
        if (pluginFailures.isNotEmpty()) {
            item(key = "plugin-failures") { PluginFailuresBlock(pluginFailures) { vm.retryFailedPlugins() } }
        }
        // Refresh is offered only once all sources have settled and at least one stream was found.
        if (result.done && !result.isEmpty) {
            item { RefreshStreamsItem(vm)(this) }
        }
    }
}

/**
 * Expands or collapses a group beyond its top streams; the chevron follows the state.
 */
@Composable
internal fun ShowMoreRow(expanded: Boolean, hidden: Int, onToggle: () -> Unit) {
    // The 48dp minimum height gives a full touch target. Traced text: expanded reads "Show fewer
    // streams", 1 hidden reads "Show 1 more stream", and 3 hidden read "Show 3 more streams".
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = onToggle)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Glyph(
            if (expanded) GlyphKind.ChevronUp else GlyphKind.ChevronDown,
            tint = gold, size = 18.dp,
        )
        Text(
            if (expanded) "Show fewer streams"
            else "Show $hidden more stream" + if (hidden > 1) "s" else "",
            color = gold, style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** In-flight note for a source that is still loading. */
@Composable
internal fun SourceLoadingRow(name: String) {
    Text(
        "Asking $name…",
        Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = paperMuted, style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * One aggregate row for all plugin failures: reason groups that expand to
 * their names and detail, then a retry button.
 */
@Composable
internal fun PluginFailuresBlock(failures: List<Pair<String, String>>, onRetry: () -> Unit) {
    // Grouping runs again only when the failures list changes. The expanded headlines are not
    // keyed to it, so a reason that comes back after a retry stays open.
    val groups = remember(failures) { PluginFailures.group(failures) }
    // Headlines of the expanded reason groups.
    var expandedReasons by remember { mutableStateOf<Set<String>>(emptySet()) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)) {
        for (group in groups) {
            val open = group.headline in expandedReasons
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The set is replaced, not changed in place, so the click triggers
                        // recomposition.
                        expandedReasons = if (open) expandedReasons - group.headline
                        else expandedReasons + group.headline
                    }
                    .heightIn(min = 40.dp)
                    .padding(vertical = 6.dp),
            ) {
                // A collapsed headline is limited to two ellipsized lines, and an open one has no
                // limit.
                Text(
                    (if (open) "▾ " else "▸ ") + group.headline,
                    color = paperMuted,
                    style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (open) Int.MAX_VALUE else 2,
                )
                if (open) {
                    // The names line appears only when more than one plugin shares the reason.
                    if (group.names.size > 1) {
                        Text(
                            group.names.joinToString(", "),
                            Modifier.padding(top = 4.dp),
                            color = paperMuted,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    Text(
                        group.message,
                        Modifier.padding(top = 4.dp),
                        color = paperMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // One button retries every failed plugin together.
        InkTextButton("Retry failed plugins", onClick = onRetry, color = gold)
    }
}

/** A settled source that failed — retry affordance. */
@Composable
internal fun SourceFailedRow(name: String, message: String, onRetry: () -> Unit, plugin: Boolean = false) {
    if (plugin) {
        // Plugin failures get a quiet muted line without a retry.
        Text(
            "Plugin $name failed: $message",
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = paperMuted,
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        return
    }
    // Shows "name: message" with a retry that calls the given handler.
    ErrorNote("$name: $message", onRetry = onRetry)
}

/**
 * One stream as a tappable card. The source name is shown only in flat mode or for plugins, and
 * the raw detail only when the setting allows it.
 */
@Composable
private fun StreamRow(
    item: StreamItem,
    showFileMetadata: Boolean,
    showSourceName: Boolean,
    onClick: () -> Unit,
) {
    // Card with a hairline border: title, then chips, then details.
    val shape = RoundedCornerShape(10.dp)
    // The outer padding comes before clip, so the spacing sits outside the card. clickable comes
    // after clip, so the ripple follows the rounded shape. Disabled streams are dimmed, but the
    // tap still reaches the click handler.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(shape)
            .background(inkSurface)
            .border(BorderStroke(0.5.dp, goldHairline), shape)
            // One merged node describing name, source, quality and reason.
            .semantics(mergeDescendants = true) {
                // The merged description joins the name, the source name in flat mode, the badges
                // separated by spaces (dropped when there are none) and the disabled reason,
                // skipping any that are null.
                contentDescription = listOfNotNull(
                    item.displayName,
                    if (showSourceName) item.source.displayName else null,
                    item.quality.getBadges().joinToString(" ").takeIf(String::isNotBlank),
                    item.disabledReason,
                ).joinToString(", ")
            }
            .clickable(onClick = onClick)
            .padding(12.dp)
            .alpha(if (item.enabled) 1f else 0.5f),
    ) {
        Text(
            item.displayName, color = paper,
            style = MaterialTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis, maxLines = 2,
        )
        // Chips go below the title so long names keep the full width.
        val chips = buildList {
            if (item.source.isPlugin) add("plugin")
            // Plugin streams always show their source name chip, even in grouped mode where the
            // header already names the source.
            if (showSourceName || item.source.isPlugin) add(item.source.displayName)
            addAll(item.quality.getBadges())
        }
        if (chips.isNotEmpty()) {
            Row(
                Modifier.padding(top = 6.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (chip in chips) Badge(chip)
            }
        }
        // The detail text is shown only when the raw-description setting is on and the detail is
        // not blank.
        if (showFileMetadata) {
            item.detail?.takeIf(String::isNotBlank)?.let {
                Text(it, Modifier.padding(top = 6.dp),
                    color = paperMuted, style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis, maxLines = 3)
            }
        }
        // A disabled reason is shown in vermilion under the details.
        val reason = item.disabledReason
        if (reason != null) {
            Text(reason, Modifier.padding(top = 6.dp),
                color = vermilion, style = MaterialTheme.typography.labelMedium)
        }
        // External streams open in another app.
        if (item.kind == StreamKind.External) {
            Text("Opens outside Moonwell", Modifier.padding(top = 4.dp),
                color = paperMuted, style = MaterialTheme.typography.labelMedium)
        }
    }
}
