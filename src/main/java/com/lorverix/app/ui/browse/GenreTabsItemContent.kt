/*
 * Renders the genre tab for one list index. The tab is selected when its genre equals the current
 * selection, and its click lambda is remembered per callback and genre.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class GenreTabsItemContent(
  private val items: List<String>,
  private val selected: String?,
  private val onSelect: (String?) -> Unit,
) {
  /** One genre tab of the row; tapping it selects that genre. */
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Throws if the index is outside items.
    val genre = items[index]
    GenreTab(
      text = genre,
      selected = selected == genre,
      onClick = remember(onSelect, genre) { { onSelect(genre) } },
    )
  }
}
