/*
 * Draws one source filter chip for a lazy list index. The chip is highlighted when its name
 * matches the current source selection, and its click action is built once per chip.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorverix.app.ui.common.InkChip

@Composable
internal fun LazyItemScope.SourceChipItem(
    sourceNames: List<String>,
    index: Int,
    vm: SearchViewModel,
    sourceSel: State<String?>,
) {
    // The index must lie within sourceNames, or the lookup throws.
    val name = sourceNames[index]
    // While the selection holds null, no chip matches, so none is highlighted.
    val selected = sourceSel.value == name
    // Tapping the selected source again clears the filter (SourceToggleAction).
    val onClick = remember(vm, sourceSel, name) { SourceToggleAction(vm, name, sourceSel) }
    InkChip(
        text = name,
        selected = selected,
        onClick = onClick,
    )
}
