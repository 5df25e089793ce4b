/*
 * Draws one chip for items[index], marked selected when the current filter equals it, with a
 * SelectFilterAction click handler remembered per view model and filter.
 */
package com.lorverix.app.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorverix.app.domain.TypeFilter
import com.lorverix.app.ui.common.InkChip

@Composable
internal fun LazyItemScope.FilterItem(
    index: Int,
    vm: ShelfViewModel,
    items: List<TypeFilter>,
    filterState: State<TypeFilter>,
) {
    // Throws if index is outside items.
    val filter = items[index]
    InkChip(
        filter.label,
        filterState.value == filter,
        remember(vm, filter) { SelectFilterAction(vm, filter) },
    )
}
