/*
 * Renders one chip that shows whether watched items are hidden, and flips that setting on the view
 * model when tapped.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorverix.app.ui.common.InkChip

@Composable
internal fun LazyItemScope.HideWatchedRow(
    vm: TypePageViewModel,
    hideWatchedState: State<Boolean>,
) {
    Row(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        InkChip(
            text = "Hide watched",
            selected = hideWatchedState.value,
            onClick = remember(vm, hideWatchedState) { { vm.setHideWatched(!hideWatchedState.value) } },
        )
    }
}
