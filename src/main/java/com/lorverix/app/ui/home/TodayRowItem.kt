/*
 * Renders the home row at one index through CatalogRow, passing the current saved and watched sets
 * and sending save, watch and retry callbacks to the view model.
 */
package com.lorverix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.ui.nav.Navigator

@Composable
fun LazyItemScope.TodayRowItem(
    items: List<HomeRow>,
    navigator: Navigator,
    vm: TodayViewModel,
    saved: State<Set<String>>,
    watched: State<Set<String>>,
    index: Int,
) {
    // The index must lie within items, or this throws.
    val row = items[index]
    // Reading saved.value and watched.value here recomposes the item when either set changes. The
    // toggle callbacks add this row's catalog type, and retry passes the row key.
    CatalogRow(
        row = row,
        navigator = navigator,
        saved = saved.value,
        onToggleSave = { vm.toggleSave(it, row.entry.catalog.type) },
        onRetry = { vm.retry(row.key) },
        watched = watched.value,
        onToggleWatched = { vm.toggleWatched(it, row.entry.catalog.type) },
    )
}
