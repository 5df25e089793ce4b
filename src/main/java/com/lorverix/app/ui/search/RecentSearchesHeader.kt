/*
 * Draws the recent-searches section header in a lazy list item, with a trailing text button that
 * calls the view model's clearRecent directly.
 */
package com.lorverix.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.common.SectionHeader

/** Recent searches header with a 'Clear all' action. */
internal class RecentSearchesHeader(private val vm: SearchViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeader(
            text = "Recent searches",
            trailing = {
                InkTextButton("Clear all", onClick = vm::clearRecent)
            },
        )
    }
}
