package com.lorverix.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorverix.app.ui.common.InkChip

@Composable
internal fun LazyItemScope.SourceChipItem(
    sourceIds: List<String>,
    index: Int,
    vm: SearchViewModel,
    sourceSel: State<String?>,
) {
    val sid = sourceIds[index]
    val selected = sourceSel.value == sid
    // Tapping the selected source again clears the filter (SourceToggleAction).
    val onClick = remember(vm, sourceSel, sid) { SourceToggleAction(vm, sid, sourceSel) }
    InkChip(
        text = sid,
        selected = selected,
        onClick = onClick,
    )
}
