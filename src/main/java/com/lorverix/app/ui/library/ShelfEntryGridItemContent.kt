package com.lorverix.app.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lorverix.app.ui.nav.Navigator

/**
 * 网格视图中每本书的条目内容：记住删除与选中操作后交给 ShelfCell 渲染。
 */
internal class ShelfEntryGridItemContent(
  private val items: List<ShelfEntry>,
  private val navigator: Navigator,
  private val removeWithUndo: (ShelfEntry) -> Unit,
  private val selectedDelegate: MutableState<ShelfEntry?>,
  private val onOpen: (ShelfEntry) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyGridItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C542@23993L22:LazyGridDsl.kt#7791vq")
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
        traceEventStart(699646206, dirty, -1,
            "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:542)")
      }
      val entry: ShelfEntry = items.get(index)
      composer.startReplaceGroup(-1047188327)
      sourceInformation(composer,
          "C*164@9457L26,164@9496L34,164@9532L318,164@9422L428:ShelfScreen.kt#3z4io8")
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
      // The cell's content lambda is held under a fixed key and captures entry, onOpen and
      // selectedDelegate.
      ShelfCell(entry, cellNavigator, removeAction, selectAction,
          rememberComposableLambda(-2096854276, true,
              ShelfEntryContentA(entry, onOpen, selectedDelegate), composer, 54), composer,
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
