package com.lorverix.app.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.data.repo.RowState
import com.lorverix.app.domain.ContinueItem
import com.lorverix.app.domain.ContinueKind
import com.lorverix.app.domain.EpisodeLabels
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.supportsSkip
import com.lorverix.app.ui.common.ArtImage
import com.lorverix.app.ui.common.ErrorNote
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.common.PosterActionToast
import com.lorverix.app.ui.common.PosterPlaceholder
import com.lorverix.app.ui.common.ProgressBar
import com.lorverix.app.ui.common.SectionHeader
import com.lorverix.app.ui.common.shimmer
import com.lorverix.app.ui.nav.ChromeSolid
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.DockClearance as dockClearance
import com.lorverix.app.ui.nav.Tab
import com.lorverix.app.ui.nav.topBarInset
import com.lorverix.app.ui.theme.GoldHairline as goldHairline
import com.lorverix.app.ui.theme.InkSurface
import com.lorverix.app.ui.theme.OnAccent as onAccent
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

/**
 * Today: a Featured carousel hero above the catalog rows.
 */
@Composable
fun TodayScreen(navigator: Navigator) {
    val container = LocalContainer.current
    // The initializer runs only when this owner has no TodayViewModel yet; later recompositions
    // reuse the same instance.
    val vm: TodayViewModel = viewModel(factory = viewModelFactory { initializer { TodayViewModel(container) } })
    PosterActionToast(vm.actions)
    // Plain values, not delegates: the LazyColumn's item list is rebuilt on a state read inside it,
    // which would pair a new rows list with the hero and Continue Watching of the last frame.
    val rows = vm.rows.collectAsStateWithLifecycle().value
    val hasSources = vm.hasSources.collectAsStateWithLifecycle().value
    val cwState = vm.continueItems.collectAsStateWithLifecycle() // cross-source
    val cw = cwState.value
    val settingsState = vm.settings.collectAsStateWithLifecycle()
    val settings = settingsState.value
    val saved = vm.savedKeys.collectAsStateWithLifecycle()
    // Watched-state keys ("type|titleId"), also used when picking the Featured titles.
    val watchedState = vm.actions.watchedKeys.collectAsStateWithLifecycle()
    val watched by watchedState
    // A null rows list means no refresh indicator.
    val refreshing = rows?.any { it.refreshing } == true
    // Stable (not a fresh capturing lambda each recomposition) so PullToRefreshBox isn't handed a
    // new onRefresh per frame.
    val onRefresh = remember(vm) { vm::refresh }

    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        val skeletonRow = rows?.firstOrNull()
        // Only the first row is used: if it is still Loading or has Failed, this is empty and
        // nothing is featured, even when later rows have loaded.
        val skeletonItems = (skeletonRow?.state as? RowState.Loaded)?.items.orEmpty()
        // Featured picks from the first loaded catalog row; the predicate tells which titles are
        // already watched (a blank item type falls back to the catalog's type).
        val featured = remember(skeletonItems, watched) {
            Ux.pickFeatured(skeletonItems, 5) { item ->
                val type = item.type.ifBlank { skeletonRow?.entry?.catalog?.type ?: "" }
                "$type|${item.id}" in watched
            }
        }
        val heroEnabled = settings.heroEnabled
        // This must match the hero branches in the LazyColumn below. If it says true while no hero
        // item is emitted, chromePad drops to 0 and the first section sits under the header.
        val showHero = heroEnabled && skeletonRow != null && (featured.isNotEmpty() || skeletonRow.state == RowState.Loading)
        // The header overlays the content. listState drives the header tint: transparent over the
        // hero at the top, solid once the content has scrolled beneath it.
        val listState = rememberLazyListState()
        // derivedStateOf recomposes readers only when the Boolean flips, not on every scroll
        // pixel. The offset is in pixels, so the header turns solid after the first item has
        // scrolled more than 60 px, or once it is gone.
        val scrolled by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 60 } }
        ChromeSolid(solid = !showHero || scrolled)
        // Header overlays the content only when the hero is present to bleed under it; otherwise
        // the first section needs explicit room below the header.
        val chromePad = if (showHero) 0.dp else topBarInset()
        // allRowsFailed: every catalog row is Failed.
        val allRowsFailed = rows?.let { r -> r.isNotEmpty() && r.all { it.state is RowState.Failed } } == true
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = chromePad, bottom = dockClearance),
        ) {
            // The hero bleeds to the top under the header; top content padding is 0 while it shows.
            if (heroEnabled && skeletonRow != null) {
                if (featured.isNotEmpty()) {
                    // Hero and skeleton use distinct keys, so the switch replaces the item instead
                    // of reusing its state.
                    item(key = "hero") { FeaturedHeroItem(featured, skeletonRow, saved, navigator, vm, settingsState)(this) }
                } else if (skeletonRow.state == RowState.Loading) {
                    item(key = "hero-skeleton") { HeroSkeleton() }
                }
            }
            // First-run hand-off: a source-less install shows the guide until it is dismissed (a
            // persisted setting), then a compact note. While hasSources is still unknown (null),
            // neither shows.
            when {
                // Order matters: the note branch is reached only once the guide has been
                // dismissed.
                hasSources == false && !settings.firstRunGuideDismissed -> item(key = "first-run") { FirstRunGuideItem(navigator, vm)(this) }
                hasSources == false -> item { FirstRunNote(navigator) }
            }
            // A distinct empty state for when every catalog row has failed: one note and a single Retry.
            if (hasSources == true && allRowsFailed) {
                item(key = "all-failed") { with(ErrorItem(vm)) { invoke() } }
            }
            // Continue Watching does not depend on hasSources; it shows whenever there are items.
            if (cw.isNotEmpty()) {
                // Continue Watching spans every source, so it leads the shelf, with its own header item.
                item(key = "continue-header") { ContinueHeader() }
                item(key = "continue-row") { with(ContinueRow(cwState, navigator, vm)) { invoke() } }
            }
            // rows is null while the first load is in flight.
            if (hasSources == true && rows == null) item(key = "loading-rows") { LoadingRows() }
            rows?.let { list ->
                items(list.size, key = { list[it].key }) { i -> TodayRowItem(list, navigator, vm, saved, watchedState, i) }
                if (hasSources == true && list.isEmpty()) item { with(BlankItem(navigator)) { invoke() } }
            }
            // Compact refresh control that follows content.
            if (hasSources == true) item(key = "refresh") { SurpriseRow(vm, navigator) }
        }
    }
}

private val PLURAL = mapOf("movie" to "Movies", "series" to "Series", "tv" to "TV", "channel" to "Channels")

/** Section sub-line such as "Movies from Cinemeta". */
private fun rowSubtitle(row: HomeRow): String {
    val type = row.entry.catalog.type
    // A type missing from PLURAL is only capitalised, so "anime" gives "Anime from <source>"; an
    // empty type leaves just " from <source>".
    val plural = PLURAL[type] ?: type.replaceFirstChar { it.uppercase() }
    return "$plural from ${row.entry.source.displayName}"
}

@Composable
internal fun PlaceholderRow() {
    // Same padding and spacing as the loaded strip, so the swap from placeholders to posters does
    // not shift the row.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(5) { PosterPlaceholder() }
    }
}

/**
 * One catalog row of poster tiles: a section header ("<Catalog> from <Source>", optional See all)
 * then a horizontal strip that renders Loading, items or Failed per the row's own state, so one
 * slow or failed source never blocks the others.
 */
@Composable
fun CatalogRow(
    row: HomeRow,
    navigator: Navigator,
    saved: Set<String>,
    onToggleSave: (MetaPreview) -> Unit,
    onRetry: () -> Unit,
    genre: String? = null, // forwarded to See all so Browse lands pre-scoped to the opened genre
    watched: Set<String> = emptySet(), onToggleWatched: ((MetaPreview) -> Unit)? = null,
) {
    val state = row.state
    // A fully-empty catalog drops its section entirely rather than rendering a header over nothing.
    // Loading and failed rows keep their section.
    if (state is RowState.Loaded && state.items.isEmpty()) return
    SectionHeader(
        text = row.entry.title,
        label = rowSubtitle(row),
        trailing = {
            val loaded = state as? RowState.Loaded
            // "See all" for skip-paged catalogs, or when the row holds at least 10 items.
            if (loaded != null && (row.entry.catalog.supportsSkip || loaded.items.size >= 10)) {
                InkTextButton("See all", onClick = { navigator.openBrowse(row.entry.key, genre) })
            }
        },
    )
    Column(Modifier.padding(bottom = 22.dp)) { // vertical rhythm, not per-card spacing
        when (state) {
            RowState.Loading -> PlaceholderRow()
            is RowState.Failed -> ErrorNote("${row.entry.source.displayName}: ${state.message}", onRetry = onRetry)
            is RowState.Loaded -> LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Item ids must be unique within a row, since LazyRow throws on a duplicate key.
                items(state.items.size, key = { state.items[it].id }) { i ->
                    CatalogRowItem(state.items, row, saved, watched, onToggleSave, onToggleWatched, navigator)(this, i)
                }
            }
        }
    }
}

/**
 * A Continue Watching card: tap runs onClick; a long press opens a menu with Details and Dismiss.
 */
@Composable
internal fun ContinueCard(
    item: ContinueItem,
    onClick: () -> Unit, onDetails: () -> Unit, onDismiss: () -> Unit,
) {
    // A self-contained labeled card: the artwork (its own 16:9 box) with the progress hairline
    // at its base, then the title and the sub-line (episode for a series, remaining time).
    val shape = RoundedCornerShape(8.dp)
    var menuOpen by remember { mutableStateOf(false) }
    // 72% of the screen width, capped at 270dp. A 360dp screen gives 259.2dp; a 400dp screen would
    // give 288dp and is capped to 270dp.
    val cardWidth = (LocalConfiguration.current.screenWidthDp * 0.72f).coerceAtMost(270f).dp
    Column(Modifier.width(cardWidth).combinedClickable(onClick = onClick, onLongClickLabel = "More options", onLongClick = { menuOpen = true })) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(shape)
                .border(BorderStroke(0.5.dp, goldHairline), shape),
        ) {
            // Falls back to the poster when there is no thumbnail, and to "?" as the label when
            // the title is null.
            ArtImage(item.thumbnail ?: item.poster, item.title ?: "?", Modifier.fillMaxSize())
            // A next episode reads "Up next" (vermilion, top-start) rather than a progress hairline.
            if (item.kind == ContinueKind.UpNext) {
                Text(
                    "Up next",
                    Modifier.align(Alignment.TopStart).padding(6.dp)
                        .background(vermilion, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = onAccent, style = MaterialTheme.typography.labelMedium,
                )
            } else {
                ProgressBar(item.fraction.toFloat(), Modifier.align(Alignment.BottomCenter).fillMaxWidth())
            }
        }
        // A null title falls back to titleId, so the line is never blank for lack of a title.
        Text(item.title ?: item.titleId, Modifier.padding(top = 6.dp), color = paper, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
        val sub = buildString {
            // With no season there is no episode line. An UpNext item without a season ends up
            // with an empty sub-line, and the Text below is skipped.
            item.season?.let { append(EpisodeLabels.line(it, item.episode, item.episodeTitle)) }
            // Only an in-progress item shows the time remaining.
            if (item.kind == ContinueKind.InProgress) {
                // The separator is added only after an episode line, never at the start.
                if (isNotEmpty()) append(" - ")
                append(EpisodeLabels.remaining(item.remainingMs))
            }
        }
        if (sub.isNotEmpty()) Text(sub, color = paperMuted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // The menu is closed before the callback runs, so it does not stay open if the
            // callback navigates away.
            DropdownMenuItem(text = { DetailsMenuLabel() }, onClick = { menuOpen = false; onDetails() })
            DropdownMenuItem(text = { DismissMenuLabel() }, onClick = { menuOpen = false; onDismiss() })
        }
    }
}

/** Stands in for the Featured hero while the first row is still loading: same height, shimmering. */
@Composable
private fun HeroSkeleton() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(heroHeight())
            .background(InkSurface)
            .shimmer(InkSurface, paper.copy(alpha = 0.07f)),
    )
}

/** The compact note left once the first-run guide is dismissed and there is still no source. */
@Composable
private fun FirstRunNote(navigator: Navigator) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("No sources yet.", Modifier.weight(1f), color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        InkTextButton("Add a source", onClick = { navigator.goTab(Tab.You) })
    }
}

@Composable
private fun ContinueHeader() {
    SectionHeader("Continue watching")
}

/** Placeholder rows while the first load of the catalog rows is in flight. */
@Composable
private fun LoadingRows() {
    Column {
        repeat(3) {
            Column(Modifier.padding(top = 16.dp, bottom = 22.dp)) { PlaceholderRow() }
        }
    }
}

@Composable
private fun DetailsMenuLabel() = Text("Details")

@Composable
private fun DismissMenuLabel() = Text("Dismiss")
