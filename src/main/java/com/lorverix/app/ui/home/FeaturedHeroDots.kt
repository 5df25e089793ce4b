/*
 * Shows carousel dots only when there are at least two items, giving HeroDots a toggle that flips
 * the shared paused state and a callback passing the chosen index to go.
 */
package com.lorverix.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorverix.app.domain.model.MetaPreview

@Composable
fun FeaturedHeroDots(
    items: List<MetaPreview>,
    page: Int,
    pausedState: MutableState<Boolean>,
    indexState: MutableIntState,
) {
    if (items.size > 1) {
        val size = items.size
        val paused = pausedState.value
        val onToggle = remember { { pausedState.value = !pausedState.value } }
        // Keyed on items, so a new list yields a new callback instead of reusing one that captured
        // the old list.
        val onSelect = remember(items) { { selected: Int -> go(items, indexState, selected) } }
        HeroDots(page, size, paused, onToggle, onSelect)
    }
}
