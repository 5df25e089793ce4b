package com.lorverix.app.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.ui.common.PosterCard
import com.lorverix.app.ui.nav.Navigator

/**
 * 网格视图中每本书的条目内容：记住删除与选中操作后交给 ShelfCell 渲染。
 */
internal class ShelfEntryGridItemContent(
  private val items: List<ShelfEntry>,
  private val navigator: Navigator,
  private val removeWithUndo: (LibraryItem) -> Unit,
  private val selectedDelegate: MutableState<Set<String>>,
  private val onOpen: (ShelfEntry) -> Unit,
) {
  @Composable
  fun LazyGridItemScope.Content(index: Int) {
      val entry: ShelfEntry = items.get(index)
      // The remove action is rebuilt when either the callback or the entry changes, so it acts on
      // the current entry.
      val removeAction = remember(removeWithUndo, entry) { ShelfEntryRemoveAction(removeWithUndo, entry) }
      // Remembered slots are read in order, so the remove group must stay before the select group.
      // The select action depends only on entry; a new selectedDelegate alone keeps the old
      // action.
      val selectAction = remember(entry) { SelectEntryAction(entry, selectedDelegate) }
      // The cell's content captures entry, onOpen and selectedDelegate: the poster card with its
      // Selected/Seen tag and progress, then the long-press menu anchored to the cell.
      ShelfCell(entry, navigator, removeAction, selectAction) { menu, onLongClick ->
          PosterCard(
              title = entry.item.name,
              cover = entry.item.poster,
              progress = entry.progress,
              seen = entry.watched,
              selected = keyOf(entry) in selectedDelegate.value,
              onLongClick = onLongClick,
              fill = true,
              onClick = remember(onOpen, entry) { OpenEntryAction(onOpen, entry) },
          )
          menu()
      }
  }
}
