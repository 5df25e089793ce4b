/*
 * Renders one search result group inside a lazy list item as a header plus a body picked by the
 * row's load state. The header label joins a plural form of the catalog type with the source's
 * display name. Loaded items become keyed posters. Each poster's saved and watched flags are
 * membership tests against string sets, and its callbacks go to the view model and the navigator.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lorverix.app.data.repo.RowState
import com.lorverix.app.data.repo.SearchGroup
import com.lorverix.app.ui.common.ActionPoster
import com.lorverix.app.ui.common.CenterLoading
import com.lorverix.app.ui.common.ErrorNote
import com.lorverix.app.ui.common.SectionHeader
import com.lorverix.app.ui.nav.Navigator

/**
 * One per-source results section in the group list: a header naming the catalog and source,
 * followed by that row's state — a centered loader, an error, or a horizontal poster row.
 */
@Composable
internal fun LazyItemScope.SearchGroupSection(
    group: SearchGroup,
    state: RowState,
    saved: Set<String>,
    watched: Set<String>,
    vm: SearchViewModel,
    nav: Navigator,
) {
    // The catalog type is the base of the header label and is the type passed to every poster's
    // callbacks.
    val type = group.entry.catalog.type
    Column {
        // When Plural has no entry for the type, the label capitalizes its first character
        // instead, so "series" becomes "Series from " plus the source name.
        SectionHeader(
            text = group.entry.title,
            label = Plural.getOrElse(type) { type.replaceFirstChar { it.uppercase() } } +
                " from " + group.entry.source.displayName,
        )
        when (state) {
            RowState.Loading -> CenterLoading()
            is RowState.Failed -> ErrorNote(state.message)
            is RowState.Loaded -> {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Item ids are the Compose keys, so ids must be unique within one row, because
                    // Compose rejects duplicate keys at runtime.
                    items(state.items, key = { it.id }) { item ->
                        // Saved/watched keys use the item's own type, falling back to the catalog type.
                        val effType = item.type.ifBlank { type }
                        // The flags test "type|id" strings, so an item with a blank type and id
                        // "42" in a "movie" catalog checks "movie|42".
                        ActionPoster(
                            m = item,
                            type = type,
                            saved = "$effType|${item.id}" in saved,
                            watched = "$effType|${item.id}" in watched,
                            onToggleSave = { vm.toggleSave(item, type) },
                            onToggleWatched = { vm.actions.toggleWatched(item, type) },
                            onOpen = OpenDetailsAction(vm, nav, item, type, group),
                        )
                    }
                }
            }
        }
    }
}
