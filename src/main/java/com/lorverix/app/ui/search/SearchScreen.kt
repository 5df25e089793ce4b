/*
 * Draws the full-screen search page: a query field bound to the view model, a row of type chips,
 * an optional row of source chips, and a lazy list below them. The view model supplies the query,
 * results, recents, suggestions, filters and saved keys as flows, and the page reads each one as
 * lifecycle-aware Compose state. The list picks one branch from the trimmed query. A query that
 * cannot be searched shows suggestions or recent searches, while a searchable one shows ranked,
 * filtered catalog groups and then at most one status message. Back and the close button both
 * commit the query to recents before navigating away.
 */
package com.lorverix.app.ui.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorverix.app.data.repo.RowState
import com.lorverix.app.domain.QaGuards
import com.lorverix.app.domain.SearchRanking
import com.lorverix.app.domain.Ux
import com.lorverix.app.ui.common.Glyph
import com.lorverix.app.ui.common.GlyphKind
import com.lorverix.app.ui.common.GlyphWord
import com.lorverix.app.ui.common.IconCircleButton
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.common.PosterActionToast
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.theme.Gold
import com.lorverix.app.ui.theme.GoldHairline
import com.lorverix.app.ui.theme.Ink
import com.lorverix.app.ui.theme.InkSurface
import com.lorverix.app.ui.theme.Paper
import com.lorverix.app.ui.theme.PaperMuted

/**
 * Maps lowercase type keys to plural display labels; looking up a key that is not listed returns
 * null.
 */
internal val Plural = mapOf("movie" to "Movies", "series" to "Series", "tv" to "TV", "channel" to "Channels")

/**
 * Wires every view-model flow to the UI and chooses what the list shows from the query, the
 * results object and the two filters.
 */
@Composable
fun SearchScreen(navigator: Navigator) {
    val container = LocalContainer.current
    // The factory's initializer runs only when the owner has no SearchViewModel yet, so the query
    // and results survive recomposition and configuration changes.
    val vm: SearchViewModel = viewModel(
        factory = viewModelFactory { initializer { SearchViewModel(container) } },
    )
    val actions = vm.actions
    PosterActionToast(actions)
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // off-screen updates do not recompose this page.
    val query by vm.query.collectAsStateWithLifecycle()
    val results by vm.results.collectAsStateWithLifecycle()
    // The split-out rows and chips take the State objects themselves, so they read the
    // current value when they compose.
    val recentState = vm.recent.collectAsStateWithLifecycle()
    val recent by recentState
    val typeSel = vm.typeFilter.collectAsStateWithLifecycle()
    val typeFilter by typeSel
    val suggestions by vm.suggestions.collectAsStateWithLifecycle()
    val sourceSel = vm.sourceFilter.collectAsStateWithLifecycle()
    val sourceFilter by sourceSel
    val savedState = vm.savedKeys.collectAsStateWithLifecycle()
    val savedKeys by savedState
    // Watched keys come from the shared actions object rather than the view model, so toggles made
    // through the toast's actions show up here too.
    val watchedState = actions.watchedKeys.collectAsStateWithLifecycle()
    val watchedKeys by watchedState
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The requester is remembered so the effect below focuses the same instance that is attached
    // to the text field.
    val focusRequester = remember { FocusRequester() }

    // The trimmed query drives the searchable check, ranking, best matches and the empty message,
    // so only inner spaces can change results; for example, "  dune " ranks the same as "dune".
    val trimmed = query.trim()

    // Back and the close button both save the typed query to recents before leaving.
    val onClose: () -> Unit = {
        vm.commitRecent()
        focusManager.clearFocus()
        navigator.back()
    }
    // Without this handler, system back would leave the screen without committing the query to
    // recents.
    BackHandler(onBack = onClose)
    // A Unit key runs this once per entry into composition, so the keyboard does not reopen on
    // every recomposition; the keyboard controller may be null, so show() is skipped then.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboard?.show()
    }

    // imePadding keeps the list bottom above the soft keyboard, and the inset paddings keep
    // content off the system bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(Ink)
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Pressing the IME search key commits the query and hides the keyboard, but focus
            // stays in the field.
            OutlinedTextField(
                value = query,
                onValueChange = vm::setQuery,
                modifier = Modifier.weight(1f).focusRequester(focusRequester),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.commitRecent(); keyboard?.hide() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Paper,
                    unfocusedTextColor = Paper,
                    focusedBorderColor = Gold,
                    unfocusedBorderColor = GoldHairline,
                    cursorColor = Gold,
                ),
                placeholder = { Text("Search", color = PaperMuted) },
                leadingIcon = { Glyph(GlyphKind.Search, tint = Gold, size = 18.dp) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Shown only for a non-empty query; clearing sets an empty query without
                        // committing it to recents.
                        IconCircleButton(
                            GlyphKind.Close,
                            contentDescription = "Clear search",
                            label = "Clear",
                            onClick = { vm.setQuery("") },
                            tint = PaperMuted,
                            size = 40.dp,
                        )
                    }
                },
            )
            IconCircleButton(
                GlyphKind.Close,
                contentDescription = "Close search",
                label = "Close",
                onClick = onClose,
            )
        }

        val searchResults = results
        // With results still null there are no types, so Ux.typeFilters gets an empty list.
        val types = searchResults?.groups?.map { g -> g.entry.catalog.type } ?: emptyList()
        val typeFilters = Ux.typeFilters(types)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip gets the State object, not its value, so it reads the current selection
            // when it composes.
            items(typeFilters.size) { i -> TypeChipItem(typeFilters, i, vm, typeSel) }
        }

        // Source filter row, shown only when results come from more than one source.
        val sources = searchResults?.let { SearchRanking.sourceNames(it.groups) } ?: emptyList()
        // For example, groups from two sources show an All chip plus two source chips, while a
        // single source hides the row completely.
        if (sources.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each with(...) block creates the chip object and calls its Content() inside the
                // lazy item.
                item { with(AllSourcesChip(vm, sourceSel)) { Content() } }
                items(sources.size) { i -> SourceChipItem(sources, i, vm, sourceSel) }
            }
        }

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Suggestions sit at the top of the list in every branch.
            if (suggestions.isNotEmpty()) {
                SearchSuggestions(suggestions, vm, keyboard)
            }
            // Recents, or their placeholder, appear only for an unsearchable query with no
            // suggestions showing.
            if (!QaGuards.isSearchable(trimmed)) {
                if (suggestions.isEmpty()) {
                    if (recent.isNotEmpty()) {
                        item { with(RecentSearchesHeader(vm)) { Content() } }
                        item { with(RecentChipsRow(recentState, vm)) { Content() } }
                    } else {
                        item {
                            Text(
                                "Recent searches will appear here",
                                color = PaperMuted,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            )
                        }
                    }
                }
            } else if (searchResults != null &&
                (searchResults.totalCatalogs != 0 || searchResults.pending != 0 || searchResults.done)
            ) {
                // With zero catalogs nothing can ever match, so the screen offers a way to add a
                // source instead of a no-results message.
                if (searchResults.totalCatalogs == 0) {
                    item { with(NoSourceNotice(navigator)) { Content() } }
                } else {
                    // Groups are ranked first and then filtered, so the order ignores the filters;
                    // a null source filter keeps every source.
                    val visible = SearchRanking.orderGroups(searchResults.groups, trimmed).filter { group ->
                        Ux.matchesType(group.entry.catalog.type, typeFilter) &&
                            (sourceFilter == null || group.entry.source.displayName == sourceFilter)
                    }
                    val best = SearchRanking.bestMatches(visible, trimmed)
                    // The best-match block is skipped when only one group is visible, since it
                    // would repeat that group.
                    if (best.isNotEmpty() && visible.size > 1) {
                        item(key = "best-match") {
                            with(BestMatchItem(best, savedState, watchedState, vm, navigator)) { Content() }
                        }
                    }
                    // Tracks whether any group produced an item, so the type-filter hint appears
                    // only when the filters hid everything.
                    var anyShown = false
                    for (group in visible) {
                        val state = group.state
                        // Catalogs that finished without matches are skipped.
                        if (state is RowState.Loaded && state.items.isEmpty()) continue
                        // LazyColumn keys must be unique, so each entry key may appear only once
                        // among the visible groups; the keys keep each item's state tied to its
                        // catalog.
                        item(key = group.entry.key) {
                            SearchGroupSection(group, state, savedKeys, watchedKeys, vm, navigator)
                        }
                        anyShown = true
                    }
                    // Messages are checked in order: no results at all, then nothing of the chosen
                    // type, then progress. When every catalog failed, the empty message says so.
                    if (searchResults.done && !searchResults.hasAnyResults) {
                        // The failed count lets the empty message tell apart "no matches" from
                        // "every catalog failed".
                        val failed = searchResults.groups.count { it.state is RowState.Failed }
                        item { EmptyResultsItem(failed, searchResults, trimmed, navigator) }
                    } else if (searchResults.done && !anyShown && typeFilter != "all") {
                        item { TypeFilterHintItem(typeSel) }
                    } else if (!searchResults.done) {
                        // The progress item comes after any groups already shown, so partial
                        // results stay visible while other catalogs are still pending.
                        item { with(SearchingIndicator(searchResults)) { Content() } }
                    }
                }
            } else {
                // Reached while results are null, or while they report no catalogs, nothing
                // pending and not done.
                item {
                    Text(
                        "Searching…",
                        color = PaperMuted,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    )
                }
            }
        }
    }
}

/**
 * A pill for one recent search, where tapping the label and tapping remove call separate
 * callbacks.
 */
@Composable
internal fun RecentChip(label: String, onClick: () -> Unit, onRemove: () -> Unit) {
    // Pill with a tappable label and a separate 48dp remove target.
    val chipShape = RoundedCornerShape(50)
    Row(
        Modifier
            .clip(chipShape)
            .background(InkSurface, chipShape)
            .border(0.5.dp, GoldHairline, chipShape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label's click area has a minimum height of 48dp, so the chip meets touch-target size
        // even with a small text style.
        Box(Modifier.heightIn(min = 48.dp).clickable(onClick = onClick).padding(start = 14.dp, end = 6.dp), contentAlignment = Alignment.CenterStart) {
            Text(label, color = Paper, maxLines = 1, style = MaterialTheme.typography.labelLarge)
        }
        // The remove target is a 48dp square whose semantics name the entry, so screen readers can
        // tell apart the remove buttons of different chips.
        Box(Modifier.size(48.dp).clickable(onClick = onRemove).semantics { contentDescription = "Remove $label from recent searches" }, contentAlignment = Alignment.Center) {
            GlyphWord(GlyphKind.Close, "Remove", PaperMuted, 10.dp, 8.sp)
        }
    }
}
