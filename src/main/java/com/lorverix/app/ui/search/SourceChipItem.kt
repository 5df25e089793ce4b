package com.lorverix.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorverix.app.ui.common.InkChip

@Composable
private fun LazyItemScope.SourceChipItem(
    sourceIds: List<String>,
    index: Int,
    vm: SearchViewModel,
    sourceSel: State<String?>,
) {
    val sid = sourceIds[index]
    val selected = sourceSel.value == sid
    val onClick =
        remember(vm, sourceSel, sid) {
            {
                // sourceSel is read after setSourceFilter, so search runs only when the filter now
                // equals sid; any other resulting value skips it.
                vm.setSourceFilter(sid)
                if (sourceSel.value == sid) vm.search()
            }
        }
    InkChip(
        label = sid,
        selected = selected,
        onClick = onClick,
    )
}
