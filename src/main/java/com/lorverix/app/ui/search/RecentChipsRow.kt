/*
 * Lays out one chip per recent query in a wrapping row inside a lazy list item, and sends taps and
 * removals to the view model.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Wrapping row of recent-search chips; tapping runs the query, removing drops it. */
internal class RecentChipsRow(
    private val recent: State<List<String>>,
    private val vm: SearchViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        FlowRow(
            Modifier.padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The list is read from State during composition, so any change to it recomposes the
            // row. An empty list draws an empty FlowRow.
            for (s in recent.value) {
                // A tap sets the query first and then records it as recent, in the same order
                // SubmitQueryAction uses.
                RecentChip(
                    label = s,
                    onClick = { vm.setQuery(s); vm.commitRecent(s) },
                    onRemove = { vm.removeRecent(s) },
                )
            }
        }
    }
}
