/*
 * Renders each status in the filter row as a chip, shown as selected when it equals the shared
 * status state.
 */
package com.lorverix.app.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorverix.app.domain.ShelfStatus
import com.lorverix.app.ui.common.InkChip

/**
 * 状态筛选行的条目内容：每个 [ShelfStatus] 渲染为一个 InkChip，选中项与当前状态一致。
 */
internal class ShelfStatusItemContent(
  private val items: List<ShelfStatus>,
  private val statusDelegate: MutableState<ShelfStatus>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
      val status: ShelfStatus = items[index]
      val label = status.label
      // Reading value subscribes this item, so the chips recompose when the status changes.
      val selected = statusDelegate.value == status
      // Keyed only by ordinal, so a new statusDelegate alone keeps the earlier action.
      val onClick = remember(status.ordinal) { ShelfStatusChipAction(status, statusDelegate) }
      InkChip(label, selected, onClick)
  }
}
