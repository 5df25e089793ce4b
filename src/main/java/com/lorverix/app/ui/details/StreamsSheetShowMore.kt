/*
 * Renders the show-more toggle for a split stream list. It shows how many items sit in split.rest
 * and flips the "all" key in the shared expanded set through toggle.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorverix.app.data.repo.StreamItem
import com.lorverix.app.domain.Ux

private class StreamsSheetShowMore(
    private val open: Boolean,
    private val split: Ux.Split<StreamItem>,
    private val expanded: MutableState<Set<String>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The open flag is passed in as given, not read from expanded, so the caller must keep the
        // two in agreement.
        ShowMoreRow(
            expanded = open,
            hidden = split.rest.size,
            onToggle = { toggle(expanded, "all") },
        )
    }

}
