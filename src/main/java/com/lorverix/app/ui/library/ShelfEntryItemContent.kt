package com.lorverix.app.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lorverix.app.ui.nav.Navigator

/**
 * 列表视图中每本书的条目内容：记住删除与选中操作后交给 ShelfCell 渲染。
 */
internal class ShelfEntryItemContent(
  private val items: List<ShelfEntry>,
  private val navigator: Navigator,
  private val removeWithUndo: (ShelfEntry) -> Unit,
  private val selectedDelegate: MutableState<ShelfEntry?>,
  private val onOpen: (ShelfEntry) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
    var dirty = changed
    // If the caller gives no verdict on scope, the composer decides: flag 4 if changed, 2 if not.
    // Index follows with 32 or 16.
    if (changed and 6 == 0) {
      dirty = dirty or if (composer.changed(scope)) 4 else 2
    }
    if (changed and 48 == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // The body runs unless the masked bits read exactly 146; otherwise the group is skipped.
    if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      val entry: ShelfEntry = items.get(index)
      composer.startReplaceGroup(-663103398)
      sourceInformation(composer,
          "C*174@10117L26,174@10156L34,174@10192L1261,174@10082L1371:ShelfScreen.kt#3z4io8")
      val cellNavigator = navigator
      composer.startReplaceGroup(-1633490746)
      sourceInformation(composer, "CC(remember):ShelfScreen.kt#9igjgp")
      // The remove action is rebuilt when either the callback or the entry changes, so it acts on
      // the current entry.
      var invalid: Boolean = composer.changed(removeWithUndo) or
          composer.changedInstance(entry)
      var remembered: Any? = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        remembered = ShelfEntryRemoveAction(removeWithUndo, entry)
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val removeAction = remembered as () -> Unit
      composer.endReplaceGroup()
      // Remembered slots are read in order, so the remove group must stay before the select group.
      composer.startReplaceGroup(-1633490746)
      sourceInformation(composer, "CC(remember):ShelfScreen.kt#9igjgp")
      // The select action depends only on entry; a new selectedDelegate alone keeps the old
      // action.
      invalid = composer.changedInstance(entry)
      remembered = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        remembered = ShelfEntrySelectAction(entry, selectedDelegate)
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val selectAction = remembered as () -> Unit
      composer.endReplaceGroup()
      // As in the grid, but the content comes from ShelfEntryContentB under its own fixed key.
      ShelfCell(entry, cellNavigator, removeAction, selectAction,
          rememberComposableLambda(810883824, true,
              ShelfEntryContentB(onOpen, entry, selectedDelegate), composer, 54), composer,
          24576)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
