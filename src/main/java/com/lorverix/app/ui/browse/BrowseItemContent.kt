/*
 * Renders one browse grid cell as a poster wired to save, watched and open actions. The item at
 * the index is cast to MetaPreview, so every index the grid asks for must hold a preview. The
 * saved and watched flags are read from the observed sets, so the cell recomposes when those sets
 * change.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.common.ActionPoster
import com.lorverix.app.ui.nav.Navigator

internal class BrowseItemContent(
    private val items: List<Any>,
    private val entry: CatalogEntry,
    private val viewModel: BrowseViewModel,
    private val navigator: Navigator,
    private val saved: State<Set<String>>,
    private val watched: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val preview = items[index] as MetaPreview
        // A blank preview type falls back to the catalog's type, so type "" and id "x" in a
        // "movie" catalog checks "movie|x".
        val type = preview.type.ifBlank { entry.catalog.type }
        val catalogType = entry.catalog.type
        // Saved and watched sets are keyed by "type|id".
        val isSaved = saved.value.contains("$type|${preview.id}")
        val isWatched = watched.value.contains("$type|${preview.id}")
        // These are remembered per preview, so a cell keeps the same callbacks across
        // recompositions until its preview changes.
        val onSave = remember(viewModel, preview) { ToggleSaveAction(viewModel, preview) }
        val onWatched = remember(viewModel, preview) { ToggleWatchedAction(viewModel, preview) }
        val onDetails = remember(navigator, preview, entry) { OpenDetailsAction(navigator, preview, entry) }
        ActionPoster(
            m = preview,
            type = catalogType,
            saved = isSaved,
            watched = isWatched,
            onToggleSave = onSave,
            onToggleWatched = onWatched,
            onOpen = onDetails,
            fillWidth = true,
        )
    }
}
