/*
 * Adapts an entry-based span function to an index-based span function, passing the scope through
 * unchanged.
 */
package com.lorverix.app.ui.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ShelfEntryGridSpan(
  private val span: (LazyGridItemSpanScope, ShelfEntry) -> GridItemSpan,
  private val items: List<ShelfEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    // The index must lie within items, since get throws otherwise.
    return span(scope, items.get(index))
  }
}
