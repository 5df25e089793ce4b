/*
 * Builds the browse page for one content type. A view model keyed by that type exposes rows,
 * genres, the selected genre, hero items, settings, source availability and watched keys as
 * lifecycle-aware state, and the screen turns them into one lazy column inside a pull-to-refresh
 * box. Whether the hero shows decides the list's top padding and, together with scroll position,
 * whether the chrome is solid. Shelves pass through forDisplay before rendering, so watched titles
 * are hidden only in the view and the view model's rows stay untouched. GenreTabs and GenreTab
 * draw the tab strip and report choices through a callback.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.data.repo.RowState
import com.lorverix.app.domain.WatchedIndex
import com.lorverix.app.ui.common.PosterActionToast
import com.lorverix.app.ui.common.EaseOutSoft as easeOutSoft
import com.lorverix.app.ui.common.LocalContainer as localContainer
import com.lorverix.app.ui.common.shimmer
import com.lorverix.app.ui.nav.ChromeSolid
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted
import com.lorverix.app.ui.theme.Vermilion as vermilion

/**
 * The Series / Movies page: an optional **hero** up top, a row of **genre tabs**, then a vertical list of
 * **shelves** for the current genre.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TypePageScreen(type: String, navigator: Navigator) {
    val container = localContainer.current
    // The key includes the type, so the movie and series pages get separate view model instances
    // from the same store. The factory builds each one with the shared container and this type.
    val vm: TypePageViewModel = viewModel(
        key = "type:$type",
        factory = viewModelFactory { initializer { TypePageViewModel(container, type) } },
    )
    val rows by vm.rows.collectAsStateWithLifecycle()
    // The State object is kept next to its delegated value so it can be handed to the items below,
    // which read it themselves.
    val genresState = vm.genres.collectAsStateWithLifecycle()
    val genres by genresState
    val genreState = vm.genre.collectAsStateWithLifecycle()
    val genre by genreState
    val heroState = vm.hero.collectAsStateWithLifecycle()
    val hero by heroState
    val hasSources by vm.hasSources.collectAsStateWithLifecycle()
    val settingsState = vm.settings.collectAsStateWithLifecycle()
    val settings by settingsState
    val savedKeys = vm.savedKeys.collectAsStateWithLifecycle()
    val watchedState = vm.actions.watchedKeys.collectAsStateWithLifecycle()
    val watchedKeys by watchedState
    val hideWatchedState = vm.hideWatched.collectAsStateWithLifecycle()
    val hideWatched by hideWatchedState
    PosterActionToast(vm.actions)
    // Any type other than "movie" is labelled "series".
    val label = if (type == "movie") "movies" else "series"

    // The hero shows only when settings enable it and at least one hero item exists. This single
    // flag drives the hero item, the top padding and the chrome.
    val heroDisplayed = settings.heroEnabled && hero.isNotEmpty()

    // Chrome stays transparent over the hero until it scrolls away; without a hero it is solid.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // derivedStateOf only signals when the boolean flips. With the first item still on top, a 40
    // px scroll gives false and 61 px gives true, and any later first item gives true.
    val pastHero by androidx.compose.runtime.remember {
        androidx.compose.runtime.derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 60 }
    }
    // The chrome is solid when no hero is shown, or once the hero has scrolled away.
    ChromeSolid(!heroDisplayed || pastHero)
    // gate refreshing on an explicit pull so the startup load (which is also Loading) doesn't show the spinner
    var pulled by remember { mutableStateOf(false) }
    // A null row list counts as not loading.
    val rowsLoading = rows?.any { it.state == RowState.Loading } == true
    // Once loading ends, pulled is cleared so a later load that was not started by a pull shows no
    // spinner.
    LaunchedEffect(rowsLoading) { if (!rowsLoading) pulled = false }
    // The spinner needs both a user pull and at least one row still loading.
    androidx.compose.material3.pulltorefresh.PullToRefreshBox(
        isRefreshing = pulled && rowsLoading,
        onRefresh = {
            pulled = true
            vm.refresh()
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                // with a hero, start at the very top; otherwise clear the top bar
                top = if (heroDisplayed) 0.dp else com.lorverix.app.ui.nav.topBarInset(),
                bottom = com.lorverix.app.ui.nav.DockClearance,
            ),
        ) {
            if (heroDisplayed) {
                item(key = "hero") { TypePageHeroContent(vm, type, savedKeys, navigator, heroState, settingsState) }
            }
            // Only an explicit false shows the no-sources item; a null (unknown) value falls
            // through to the normal content.
            if (hasSources == false) {
                item(key = "nosrc") { EmptySourcesItem(label, navigator) }
            } else { // true or unknown
                if (genres.isNotEmpty()) item(key = "tabs") { GenreTabsItem(vm, genresState, genreState) }
                val data = rows
                when {
                    // Null means rows have not arrived yet, so a skeleton shows; an empty list
                    // means the genre produced no shelves.
                    data == null -> item(key = "loading") { SkeletonRow() }
                    data.isEmpty() -> item(key = "empty") { NoResultsItem(label, genreState, vm) }
                    else -> {
                        // The hide-watched toggle appears only when at least one row has loaded,
                        // since only loaded rows can be filtered.
                        if (data.any { it.state is RowState.Loaded }) {
                            item(key = "hide-watched") { HideWatchedRow(vm, hideWatchedState) }
                        }
                        // Filtering happens on every composition from current watched keys, so
                        // toggling hiding or marking a title updates shelves without a reload.
                        val display = data.map { it.forDisplay(hideWatched, watchedKeys) }
                        items(display.size, key = { display[it].key }) { i ->
                            TypePageScreenItem(display, i, navigator, vm, savedKeys, genreState, watchedState)
                        }
                        // This checks the unfiltered data, so rows emptied only by hiding watched
                        // titles do not trigger the all-empty message.
                        if (data.all { it.state is RowState.Loaded && it.state.items.isEmpty() }) {
                            item(key = "allempty") { TypePageEmptyContent(genreState) }
                        }
                        // Shown only when every row failed; a mix of failed and loaded rows shows
                        // the shelves alone.
                        if (data.isNotEmpty() && data.all { it.state is RowState.Failed }) {
                            item(key = "allfailed") { TypePageRefreshContent(vm) }
                        }
                    }
                }
            }
        }
    }
}

/** Shimmer placeholder shown while the shelves load. */
@Composable
internal fun SkeletonRow() {
    // Paper at 7% alpha is the shimmer highlight swept over the InkSurface base.
    val color = com.lorverix.app.ui.theme.Paper.copy(alpha = 0.07f)
    Column(modifier = Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Placeholder for a shelf title, half the width at 22 dp tall.
        Box(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .height(22.dp)
                .fillMaxWidth(0.5f)
                .background(com.lorverix.app.ui.theme.InkSurface)
                .shimmer(com.lorverix.app.ui.theme.InkSurface, color),
        )
        // Five poster placeholders stand in for a shelf's items.
        androidx.compose.foundation.lazy.LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(top = 14.dp),
        ) { items(5, itemContent = ComposableSingletonsTypePageScreen.posterPlaceholderItem) }
    }
}

/**
 * Genre tabs: "All" + the per-type genre list. Selected = bold with an animated underline; unselected = muted.
 * [selected] == null selects "All".
 */
@Composable
fun GenreTabs(genres: List<String>, selected: String?, onSelect: (String?) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        LazyRow(contentPadding = PaddingValues(horizontal = 8.dp)) {
            // "All" reports null, which clears the genre, and is selected when selected is null.
            item(key = "__all") { GenreTabsAllContent(selected, onSelect) }
            // Each genre string is its own item key, and a tab is selected only when it equals the
            // selected genre exactly.
            items(genres, key = { it }) { g -> GenreTab(g, selected == g) { onSelect(g) } }
        }
        // Thin hairline under the tab strip at half opacity.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(com.lorverix.app.ui.theme.GoldHairline.copy(alpha = 0.5f)))
    }
}

@Composable
internal fun GenreTab(text: String, selected: Boolean, onClick: () -> Unit) {
    // The underline animates its horizontal scale to 1 when selected and to 0 when not, with a
    // duration taken from motionMs(280).
    val underline = androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(com.lorverix.app.ui.common.motionMs(280), easing = easeOutSoft),
        label = "underline",
    )
    // Semantics report the Tab role and selected state so accessibility services announce which
    // genre is active.
    Column(
        modifier = Modifier
            .semantics { role = Role.Tab; this.selected = selected }
            .clickable(onClick = onClick)
            .padding(top = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Selected text is bold in the paper color; other tabs are regular weight in the muted
        // color.
        Text(
            text = text,
            color = if (selected) paper else paperMuted,
            maxLines = 1,
            style = TextStyle(fontSize = 17.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        )
        // Scaling happens in the graphics layer, so the bar grows from its center and its 3 dp
        // slot is reserved even at scale 0, which keeps the tab height steady while switching.
        Box(
            modifier = Modifier
                .height(3.dp)
                .fillMaxWidth(0.55f)
                .graphicsLayer { scaleX = underline.value }
                .background(vermilion),
        )
    }
}

/** View-side filter that drops watched titles from loaded rows when hiding is on. */
private fun HomeRow.forDisplay(hideWatched: Boolean, watched: Set<String>): HomeRow {
    // The local copy lets the type check below smart-cast state to Loaded.
    val s = state
    // Only loaded rows are filtered while hiding is on; loading and failed rows, or any row with
    // hiding off, come back unchanged.
    return if (hideWatched && s is RowState.Loaded)
        copy(state = RowState.Loaded(WatchedIndex.hideWatched(s.items, entry.catalog.type, watched))) else this
}
