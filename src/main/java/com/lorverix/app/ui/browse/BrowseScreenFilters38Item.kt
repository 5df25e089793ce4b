package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorverix.app.domain.model.CatalogExtra
import com.lorverix.app.ui.common.InkChip

/** LazyRow `items(…) { item -> InkChip(...) }` body: one chip per option of the extra filter. */
class BrowseScreenFilters38Item(
    private val items: List<String>,
    private val selected: String?,
    private val vm: BrowseViewModel,
    private val ex: CatalogExtra,
) {
  @Composable
  operator fun invoke(p1: LazyItemScope, p2: Int) {
    with(p1) {
      val opt = items[p2]
      // ex is part of the remember keys, so a chip reused for another extra filter gets a fresh
      // action instead of selecting on the old one.
      InkChip(opt, selected = selected == opt, onClick = remember(vm, ex, opt) { SelectExtraAction(vm, ex, opt) })
    }
  }
}
