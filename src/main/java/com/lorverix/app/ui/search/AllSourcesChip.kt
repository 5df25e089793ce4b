/*
 * Draws one chip in a lazy list item. It is highlighted while the source selection is null, and
 * tapping it resets the selection to null.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorverix.app.ui.common.InkChip

/** Content of the 'All sources' source-filter chip. */
internal class AllSourcesChip(
    private val vm: SearchViewModel,
    private val sourceSel: State<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null selection means no source filter is active, so this chip is the selected one
        // exactly then.
        val selected = sourceSel.value == null
        InkChip(text = "All sources", selected = selected, onClick = { vm.setSource(null) })
    }
}
