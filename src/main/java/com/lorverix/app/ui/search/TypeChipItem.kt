/*
 * Draws one type filter chip for a lazy list index. The chip shows the type's display label and is
 * selected when the type equals the current filter. Tapping it sets that type on the view model.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorverix.app.domain.Ux
import com.lorverix.app.ui.common.InkChip

@Composable
internal fun LazyItemScope.TypeChipItem(
    types: List<*>,
    index: Int,
    vm: SearchViewModel,
    typeFilter: State<String>,
) {
    // The list is untyped, so any non-String element makes this cast throw.
    val type = types[index] as String
    val selected = typeFilter.value == type
    // Keyed only on vm and type, because the action never reads the filter state.
    val onClick = remember(vm, type) { SetTypeAction(vm, type) }
    InkChip(
        text = Ux.typeFilterLabel(type),
        selected = selected,
        onClick = onClick,
    )
}
