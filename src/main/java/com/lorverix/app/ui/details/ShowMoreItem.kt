/*
 * Renders the show-more row under a split stream list, reporting how many items are in split.rest
 * and whether the group is open.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorverix.app.data.repo.StreamItem
import com.lorverix.app.domain.Ux

internal class ShowMoreItem(
    private val open: Boolean,
    private val split: Ux.Split<StreamItem>,
    private val key: String,
    private val expanded: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered per key, so each group keeps one toggle lambda across recompositions; it
        // passes the shared expanded state and this key to toggle.
        val onToggle = remember(key) { { toggle(expanded, key) } }
        ShowMoreRow(
            expanded = open,
            hidden = split.rest.size,
            onToggle = onToggle,
        )
    }
}
