/*
 * Renders one lazy-list row by index through CatalogRow, reading each State's current value so the
 * row recomposes when saved, genre or watched state changes.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.ui.home.CatalogRow
import com.lorverix.app.ui.nav.Navigator

/** Renders one browse row via the shared [CatalogRow], wiring favorite/watch to the VM. */
@Composable
internal fun LazyItemScope.TypePageScreenItem(
    items: List<HomeRow>,
    index: Int,
    navigator: Navigator,
    vm: TypePageViewModel,
    saved: State<Set<String>>,
    genre: State<String?>,
    watched: State<Set<String>>,
) {
    // The index must lie within items, or the lookup throws.
    val row = items[index]
    // Save and retry handlers are remembered per vm; the watched handler is also keyed on row, so
    // it is rebuilt when the row changes.
    CatalogRow(
        row = row,
        navigator = navigator,
        saved = saved.value,
        onToggleSave = remember(vm) { ToggleSaveHandler(vm) },
        onRetry = remember(vm) { RefreshHandler(vm) },
        genre = genre.value,
        watched = watched.value,
        onToggleWatched = remember(vm, row) { ToggleWatchedHandler(vm, row) },
    )
}
