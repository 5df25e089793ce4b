/*
 * Renders one catalog as a paged poster grid, driven by BrowseViewModel's ui state plus its saved,
 * hide-watched and watched-key flows. The screen moves through a fixed chain of early returns:
 * waiting for the catalog to resolve, missing catalog, first-page loading, first-page error, empty
 * result, and finally the grid. Filter chip rows from Filters and a hide-watched toggle sit above
 * the grid. The grid's scroll position drives vm.loadMore through a snapshotFlow, and a full-width
 * footer shows the pager status.
 */
package com.lorverix.app.ui.browse

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorverix.app.domain.QaGuards
import com.lorverix.app.domain.WatchedIndex
import com.lorverix.app.domain.model.genreOptions
import com.lorverix.app.domain.model.genreRequired
import com.lorverix.app.domain.model.optionsFor
import com.lorverix.app.domain.model.requiredExtras
import com.lorverix.app.domain.model.supportsGenre
import com.lorverix.app.ui.common.BackTextButton
import com.lorverix.app.ui.common.CenterLoading
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.common.ErrorNote
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.InkChip
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.common.PosterActionToast
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.DockClearance as dockClearance
import com.lorverix.app.ui.theme.Paper as paper

/**
 * Browses a single catalog as a paged grid, with chip rows for its genre and other extras.
 */
@Composable
fun BrowseScreen(catalogKey: String, initialGenre: String?, navigator: Navigator) {
    val container = LocalContainer.current
    // The key includes both the catalog and the starting genre, so opening the same catalog with a
    // different initial genre builds a separate view model instead of reusing the earlier one.
    val vm: BrowseViewModel = viewModel(
        key = "browse:$catalogKey:$initialGenre",
        factory = viewModelFactory { initializer { BrowseViewModel(container, catalogKey, initialGenre) } },
    )
    PosterActionToast(vm.actions)
    val ui by vm.ui.collectAsStateWithLifecycle()
    // saved and watchedState stay as State objects rather than delegated values, so each tile
    // receives the State and reads it itself; watchedKeys is also unwrapped here because the
    // hide-watched filter below needs it.
    val saved = vm.savedKeys.collectAsStateWithLifecycle()
    val hideWatched by vm.hideWatched.collectAsStateWithLifecycle()
    val watchedState = vm.actions.watchedKeys.collectAsStateWithLifecycle()
    val watchedKeys by watchedState
    BackHandler { navigator.back() }
    val entry = ui.entry
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BackTextButton(onClick = { navigator.back() }, modifier = Modifier.padding(start = 4.dp))
            Text(
                text = entry?.title ?: "Browse", color = paper,
                style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 12.dp),
            )
            // Refresh is offered only once a catalog entry exists, matching the "gone" branch
            // below, which has nothing to refresh.
            if (entry != null) InkTextButton("Refresh", vm::refresh)
        }
        // Before resolution a null entry means "not known yet", so this check must come before the
        // null-entry branch or the screen would briefly claim the catalog is gone.
        if (!ui.resolved) {
            CenterLoading(Modifier.fillMaxSize())
            return@Column
        }
        if (entry == null) {
            EmptyBlock("This catalog is gone", "Its source was removed or turned off.") {
                InkButton("Go back", onClick = { navigator.back() })
            }
            return@Column
        }
        Filters(ui, vm)
        // Hide-watched toggle, above the grid it filters.
        Row(Modifier.padding(horizontal = 20.dp, vertical = 4.dp), verticalAlignment = Alignment.Top) {
            InkChip("Hide watched", hideWatched, { vm.setHideWatched(!hideWatched) })
        }
        val pager = ui.pager
        // Shows the spinner before the first request has even started: with loading false,
        // firstPageLoaded false and error null, the spinner appears rather than "Nothing here".
        if (pager.items.isEmpty() && (pager.loading || !pager.firstPageLoaded && pager.error == null)) {
            CenterLoading(Modifier.fillMaxSize(), "Loading")
            return@Column
        }
        // Only a first-page failure replaces the screen; an error after some items are loaded
        // falls through to the grid.
        if (pager.items.isEmpty() && pager.error != null) {
            ErrorNote(
                message = "${entry.source.displayName}: ${pager.error}",
                onRetry = vm::retry,
            )
            return@Column
        }
        // Reaching this point means the first page finished without error and held zero items.
        // When a genre is set, it is appended, for example "…no titles for Action.".
        if (pager.items.isEmpty()) {
            EmptyBlock(
                "Nothing here",
                "This catalog returned no titles${ui.genre?.let { " for $it" }.orEmpty()}.",
            )
            return@Column
        }
        val state = rememberLazyGridState()
        // Filtering is applied only for display; paging state still uses the full list, while the
        // near-end count below uses the shown list that the grid indices refer to.
        val visible = if (hideWatched) WatchedIndex.hideWatched(pager.items, entry.catalog.type, watchedKeys) else pager.items
        // Asks for the next page once the last visible tile is within 8 of the end; restarts when
        // the item count, shown count, error or end-of-list state changes.
        LaunchedEffect(state, pager.items.size, visible.size, pager.error, pager.endReached) {
            snapshotFlow {
                // With nothing laid out, last is 0. For example, with 30 shown tiles, nearEnd
                // turns true once index 22 is visible. With 8 or fewer shown tiles, it is true at
                // once, so a heavily filtered list keeps requesting pages until the end or an
                // error.
                val last = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                last >= visible.size - 8
            }.collect { nearEnd ->
                if (nearEnd && !pager.endReached && pager.error == null) vm.loadMore()
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(104.dp), state = state,
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = dockClearance),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Lazy grid keys must be unique, so item ids must not repeat within the shown list.
            items(visible.size, key = { visible[it].id }) { i ->
                BrowseItemContent(visible, entry, vm, navigator, saved, watchedState)(this, i)
            }
            // Footer spans the whole row.
            item(key = "footer", span = { GridItemSpan(maxLineSpan) }) {
                // The footer stays even when hide-watched filters every tile, so the status still
                // shows.
                PagerStatusItem(pager, vm)(this)
            }
        }
    }
}

/**
 * Chip rows for the opened catalog: genres first (with an "All" chip only when the genre is
 * optional), then one row for each other extra that offers options.
 */
@Composable
private fun Filters(ui: BrowseUi, vm: BrowseViewModel) {
    // Without an entry there is nothing to filter, and no chip rows are drawn.
    val entry = ui.entry ?: return
    val catalog = entry.catalog
    if (catalog.supportsGenre && catalog.genreOptions.isNotEmpty()) {
        val required = catalog.genreRequired
        // A required genre with no choice yet shows its first option as selected; for an optional
        // genre, a null selection stands for "All".
        val selected = ui.genre ?: catalog.genreOptions.first().takeIf { required }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!required) {
                item(key = "all") { GenreAllChip(selected, vm)(this) }
            }
            // Option strings double as row keys, so the list used here must contain no repeats.
            val options = QaGuards.distinctOptions(catalog.genreOptions)
            items(options.size, key = { options[it] }) { i ->
                BrowseScreenFilters32Item(options, selected, vm)(this, i)
            }
        }
    }
    // Genre, search and skip are not shown as extra rows.
    val genericExtras = setOf("genre", "search", "skip")
    // Rows appear only for extras that declare options; genre already has its own row above.
    for (extra in catalog.extra.filter { it.name !in genericExtras && it.options.isNotEmpty() }) {
        val extraRequired = extra.name in catalog.requiredExtras
        // Same rule as the genre row: a required extra with no choice displays its first option as
        // selected.
        val selected = ui.more[extra.name] ?: extra.options.first().takeIf { extraRequired }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chips come from optionsFor, while the row was admitted by checking
            // extra.options, so the two lists can differ.
            val options = QaGuards.distinctOptions(catalog.optionsFor(extra.name))
            items(options.size, key = { options[it] }) { i ->
                BrowseScreenFilters38Item(options, selected, vm, extra)(this, i)
            }
        }
    }
}
