/*
 * Draws the shelf tab. It shows a header with sort and grid/list controls, then one of three
 * things: a loading spinner, an empty-shelf prompt, or the search field with type and status
 * filter chips, a bulk-action bar and a grid or list of saved titles. ShelfViewModel supplies
 * entries, settings, the type filter, the query and one-off messages. The status filter and the
 * multi-selection live only in this composable, held as MutableState objects so the chip and cell
 * helpers can read and write them. A tap opens a title, or toggles it once anything is selected;
 * ShelfCell gives each cell a long-press menu, and removals and view-model messages share one
 * snackbar host.
 */
package com.lorverix.app.ui.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.lorverix.app.data.settings.LibrarySort
import com.lorverix.app.data.settings.LibraryView
import com.lorverix.app.domain.ShelfStatus
import com.lorverix.app.domain.TypeFilter
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.ui.common.CenterLoading
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.nav.topBarInset
import com.lorverix.app.ui.nav.DockClearance as dockClearance
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.Tab
import com.lorverix.app.ui.theme.Gold as gold
import com.lorverix.app.ui.theme.GoldHairline as goldHairline
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

import kotlinx.coroutines.launch

/**
 * The when covers every enum value as an expression, so a new sort value won't compile without a
 * label. It supplies both the sort button text and each dropdown row.
 */
private fun LibrarySort.label(): String = when (this) {
    LibrarySort.RecentlyAdded -> "Recently added"
    LibrarySort.TitleAZ -> "Title A-Z"
    LibrarySort.Year -> "Year"
    LibrarySort.LastWatched -> "Last watched"
    LibrarySort.UnwatchedFirst -> "Unwatched first"
}

// Keys join type and id because ids alone may repeat across types, e.g. "MOVIE|42" vs
// "SERIES|42". The selection set and the lazy list keys below both use it.
internal fun keyOf(entry: ShelfEntry) = "${entry.item.type}|${entry.item.id}"

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShelfScreen(navigator: Navigator) {
    val container = LocalContainer.current
    // viewModel keeps one ShelfViewModel per owner across recomposition and configuration changes;
    // the factory lambda only runs when none exists yet.
    val vm: ShelfViewModel = viewModel { ShelfViewModel(container) }
    val state by vm.state.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Kept as a State object rather than delegated, because FilterItem receives the State itself.
    val typeFilter = vm.filter.collectAsStateWithLifecycle()
    val query by vm.query.collectAsStateWithLifecycle()
    var sortMenu by remember { mutableStateOf(false) }
    // The chips and cells take these states themselves, so they are held as objects too.
    val statusState = remember { mutableStateOf(ShelfStatus.All) }
    var statusFilter by statusState
    // Holds keyOf strings rather than items, so a selection survives the entries list being
    // rebuilt; any non-empty set puts the screen in selection mode.
    val selectedState = remember { mutableStateOf(setOf<String>()) }
    var selected by selectedState

    // Status filtering happens here on the view model's entries: All passes everything, and any
    // other status keeps only matching entries. The grid, the list, the empty check and the bulk
    // actions all use this filtered list.
    val entries = state.entries.filter { statusFilter == ShelfStatus.All || it.status == statusFilter }
    val selectionMode = selected.isNotEmpty()
    // Rebuilt when selectionMode flips, so the click switches between toggling and opening.
    // Toggling reads and writes selected through its state, so it sees the latest set. Removing
    // the last key ends selection mode: with {A}, tapping A gives {}, and the next tap opens a
    // title.
    val onEntryClick = remember(selectionMode, navigator) {
        { entry: ShelfEntry ->
            if (selectionMode) {
                selected = if (keyOf(entry) in selected) selected - keyOf(entry) else selected + keyOf(entry)
            } else {
                navigator.openTitle(entry.item.type, entry.item.id)
            }
        }
    }

    // Snackbar shared by bulk-action results and removal undo.
    val snackbarHostState = remember { SnackbarHostState() }
    val message by vm.message.collectAsStateWithLifecycle()
    // Keyed on the message. showSnackbar suspends until the snackbar goes away, and only then is
    // the message cleared; a new message arriving meanwhile restarts the effect and cancels the
    // wait on the old one.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            vm.clearMessage()
        }
    }
    // Removes at once and offers an undo on the snackbar.
    val scope = rememberCoroutineScope()
    // The item is removed first, then the snackbar offers Undo. Only a tap on Undo
    // (ActionPerformed) calls restore; a timeout or dismissal leaves the removal in place. The
    // coroutine runs in the screen's scope, so leaving the screen cancels it and no restore can
    // follow.
    val removeWithUndo: (LibraryItem) -> Unit = remember(vm, scope) {
        { item ->
            vm.remove(item)
            scope.launch {
                val result = snackbarHostState.showSnackbar(message = "Removed from shelf", actionLabel = "Undo", duration = SnackbarDuration.Short)
                if (result == SnackbarResult.ActionPerformed) vm.restore(item)
            }
        }
    }

    // The outer Box lets the snackbar host float over the column at the bottom.
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().padding(top = topBarInset())) {
        Text("Shelf", Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), color = paper, style = MaterialTheme.typography.headlineMedium)
        Row(Modifier.fillMaxWidth().padding(end = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            Box {
                InkTextButton("Sort: " + settings.librarySort.label(), onClick = { sortMenu = true })
                DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                    LibrarySort.entries.forEach { sort ->
                        DropdownMenuItem(text = { Text(sort.label(), style = MaterialTheme.typography.bodyMedium, color = paper) },
                            onClick = { sortMenu = false; vm.setSort(sort) })
                    }
                }
            }
            // The label names the view a tap switches to, e.g. the grid view shows List.
            InkTextButton(if (settings.libraryView == LibraryView.Grid) "List" else "Grid", onClick = vm::toggleView)
        }
        // Loading state before the first load, then a genuinely empty shelf; neither shows
        // the search/filter chrome.
        if (!state.loaded) {
            CenterLoading()
        } else if (state.totalCount == 0) {
            // Shown only when totalCount is zero. When it is above zero but the filtered entries
            // are empty, the else branch shows its own Nothing here block instead.
            EmptyBlock(
                "Your shelf is empty",
                "Add movies and series to your shelf with the + button. It stays on this device, and syncs if you sign in.",
                Modifier.weight(1f)
            ) {
                InkButton("Browse titles", onClick = { navigator.goTab(Tab.Today) })
            }
        } else {
            // Edits write straight into the view model's query value, and the field shows the
            // collected query, so typed text round-trips through the view model.
            OutlinedTextField(
                value = query,
                onValueChange = { vm.query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                placeholder = { Text("Search your shelf") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = paper,
                    unfocusedTextColor = paper,
                    focusedBorderColor = gold,
                    unfocusedBorderColor = goldHairline,
                    cursorColor = gold
                )
            )
            // Type filter.
            LazyRow(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per TypeFilter value, addressed by index; FilterItem gets the whole
                // entry list and the shared filter state.
                items(TypeFilter.entries.size) { i -> FilterItem(i, vm, TypeFilter.entries, typeFilter) }
            }
            // Status filter.
            LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Status chips write statusState directly, which re-runs the filtering above on
                // the next composition. The trailing item adds a Browse titles button after the
                // chips.
                items(ShelfStatus.entries.size) { i ->
                    with(ShelfStatusItemContent(ShelfStatus.entries, statusState)) { Content(i) }
                }
                item { InkButton("Browse titles", onClick = { navigator.goTab(Tab.Today) }) }
            }
            // Multi-select actions, shown while anything's selected.
            if (selectionMode) {
                // A lambda is stored rather than a list, so it is evaluated at tap time against
                // the current selection. Selected keys whose entries the status filter hides are
                // left out, so bulk actions touch only visible selected titles.
                val selectedItems = remember(entries) {
                    { entries.filter { keyOf(it) in selected }.map { it.item } }
                }
                Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${selected.size} selected", Modifier.weight(1f).padding(start = 8.dp), color = paper, style = MaterialTheme.typography.titleMedium)
                        InkTextButton("Cancel", onClick = { selected = emptySet() }, color = paperMuted)
                    }
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each bulk action passes the chosen items and then clears the selection,
                        // which also hides this bar. Mark unwatched is markWatched with false.
                        InkTextButton("Mark watched", onClick = { vm.markWatched(selectedItems()); selected = emptySet() })
                        InkTextButton("Mark unwatched", onClick = { vm.markWatched(selectedItems(), false); selected = emptySet() })
                        InkTextButton("Remove", onClick = { vm.removeAll(selectedItems()); selected = emptySet() })
                    }
                }
            }
            // Reached only with a non-empty shelf, so empty here means the filtered entries list
            // has nothing to show.
            if (entries.isEmpty()) {
                EmptyBlock("Nothing here", "No saved titles match this filter.")
            } else if (settings.libraryView == LibraryView.Grid) {
                // Adaptive columns fit as many cells of at least 90dp as the width allows. For
                // example, 360dp less 40dp padding leaves 320dp, and (320 + 12) / (90 + 12) gives
                // 3 columns with 12dp gaps; the bottom padding keeps the last row clear of the
                // dock.
                LazyVerticalGrid(
                    GridCells.Adaptive(90.dp),
                    contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = dockClearance),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Built over the filtered entries, with the same click, removal and selection
                    // state as the list variant. The keys are built from keyOf, so cells keep
                    // their state when entries reorder.
                    val cell = ShelfEntryGridItemContent(entries, navigator, removeWithUndo, selectedState, onEntryClick)
                    items(entries.size, key = ShelfEntryGridKey(::keyOf, entries)) { i -> with(cell) { Content(i) } }
                }
            } else {
                LazyColumn(contentPadding = PaddingValues(bottom = dockClearance)) {
                    // Same wiring as the grid, drawn as full-width rows.
                    val cell = ShelfEntryItemContent(entries, navigator, removeWithUndo, selectedState, onEntryClick)
                    items(entries.size, key = ShelfEntryItemsKey(::keyOf, entries)) { i -> with(cell) { Content(i) } }
                }
            }
        }
    }
    // Placed after the Column so it draws on top, and lifted by dockClearance to stay above the
    // dock.
    SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = dockClearance))
    }
}

// Long-press opens the entry's menu; content draws the cell and places the menu.
@Composable
internal fun ShelfCell(
    entry: ShelfEntry,
    navigator: Navigator,
    onRemove: () -> Unit,
    onSelect: () -> Unit,
    content: @Composable (menu: @Composable () -> Unit, onLongClick: () -> Unit) -> Unit
) {
    // Menu open state is per cell, so only the long-pressed cell shows its menu.
    var menu by remember { mutableStateOf(false) }
    Box {
        // content receives the menu composable, to place wherever it likes, and a long-click
        // callback that opens it.
        content(
            {
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each menu item closes the menu before acting, so the menu never stays open
                    // after a choice.
                    DropdownMenuItem(text = { Text("Open") }, onClick = { menu = false; navigator.openTitle(entry.item.type, entry.item.id) })
                    DropdownMenuItem(text = { Text("Select") }, onClick = { menu = false; onSelect() })
                    DropdownMenuItem(text = { Text("Remove") }, onClick = { menu = false; onRemove() })
                }
            },
            { menu = true }
        )
    }
}
