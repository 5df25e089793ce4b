/*
 * Draws the "All" genre chip, which is shown as selected when no genre is chosen; tapping it
 * clears the genre filter by passing null.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorverix.app.ui.common.InkChip

internal class GenreAllChip(
    private val selected: String?,
    private val viewModel: BrowseViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InkChip("All", selected == null, { viewModel.selectGenre(null) })
    }
}
