/*
 * Draws the InkChip for the option at a LazyRow index, marking it selected when it equals
 * selected; a null selected marks no chip.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorverix.app.ui.common.InkChip

/** LazyRow `items(…) { item -> InkChip(...) }` body: one chip per option. */
class BrowseScreenFilters32Item(
    private val items: List<String>,
    private val selected: String?,
    private val vm: BrowseViewModel,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    with(scope) {
      val opt = items[index]
      // Keying remember on vm and opt keeps one SelectGenreAction per option across recompositions
      // and builds a new one when either changes.
      InkChip(opt, selected = selected == opt, onClick = remember(vm, opt) { SelectGenreAction(vm, opt) })
    }
  }
}
