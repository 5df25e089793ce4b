package com.lorverix.app.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.ui.nav.Navigator

/**
 * 列表视图中每本书的条目内容：记住删除与选中操作后交给 ShelfCell 渲染。
 */
internal class ShelfEntryItemContent(
  private val items: List<ShelfEntry>,
  private val navigator: Navigator,
  private val removeWithUndo: (LibraryItem) -> Unit,
  private val selectedDelegate: MutableState<Set<String>>,
  private val onOpen: (ShelfEntry) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
      val entry: ShelfEntry = items.get(index)
      // The remove action is rebuilt when either the callback or the entry changes, so it acts on
      // the current entry.
      val removeAction = remember(removeWithUndo, entry) { ShelfEntryRemoveAction(removeWithUndo, entry) }
      // Remembered slots are read in order, so the remove group must stay before the select group.
      // The select action depends only on entry; a new selectedDelegate alone keeps the old
      // action.
      val selectAction = remember(entry) { SelectEntryAction(entry, selectedDelegate) }
      // As in the grid, but the content is the list row, ShelfEntryItem.
      ShelfCell(entry, navigator, removeAction, selectAction) { menu, onLongClick ->
          ShelfEntryItem(entry, onOpen, selectedDelegate, onLongClick, menu)
      }
  }
}
