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
    private val extra: CatalogExtra,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    with(scope) {
      val opt = items[index]
      // extra is part of the remember keys, so a chip reused for another extra filter gets a fresh
      // action instead of selecting on the old one.
      InkChip(opt, selected = selected == opt, onClick = remember(vm, extra, opt) { SelectExtraAction(vm, extra, opt) })
    }
  }
}
