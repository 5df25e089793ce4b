/*
 * Renders one poster in a lazy catalog row from the item at index i. It derives the saved and
 * watched flags by looking up a "type|id" key, builds remembered click callbacks and passes
 * everything to ActionPoster. Remembering the callbacks with the callback and item as keys gives
 * recompositions the same lambda instances while those inputs stay the same.
 */
package com.lorverix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.common.ActionPoster
import com.lorverix.app.ui.nav.Navigator

@Suppress("FunctionNaming")
class CatalogRowItem(
    private val items: List<MetaPreview>,
    private val row: HomeRow,
    private val saved: Set<String>,
    private val watched: Set<String>,
    private val onToggleSave: (MetaPreview) -> Unit,
    private val onToggleWatched: ((MetaPreview) -> Unit)?,
    private val navigator: Navigator
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        with(scope) {
            // Requires i to be in 0 until items.size; any other index throws.
            val p = items[i]
            val type = p.type.ifBlank { row.entry.catalog.type }
            val catalogType = row.entry.catalog.type
            // An item with a blank type falls back to the row's catalog type: for a blank type,
            // catalog "movie" and id "x1", the key is "movie|x1". The poster and navigation still
            // get catalogType.
            val isSaved = saved.contains("$type|${p.id}")
            val isWatched = watched.contains("$type|${p.id}")

            val onSave = remember(onToggleSave, p) { { onToggleSave(p) } }

            val watchedAction = onToggleWatched
            // With a null callback the poster shows no watched action.
            val toggleWatched: (() -> Unit)? = if (watchedAction == null) {
                null
            } else {
                val watchedClick = remember(watchedAction, p) { { watchedAction(p) } }
                watchedClick
            }

            // Row is a key because the lambda reads the row's catalog type and source id.
            val onOpen = remember(navigator, p, row) {
                {
                    navigator.openDetails(p, row.entry.catalog.type, row.entry.source.id)
                }
            }

            ActionPoster(p, catalogType, isSaved, isWatched, onSave, toggleWatched, onOpen)
        }
    }
}
