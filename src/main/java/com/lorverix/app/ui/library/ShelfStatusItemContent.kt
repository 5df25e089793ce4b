package com.lorverix.app.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lorverix.app.domain.ShelfStatus
import com.lorverix.app.ui.common.InkChip

/**
 * 状态筛选行的条目内容：每个 [ShelfStatus] 渲染为一个 InkChip，选中项与当前状态一致。
 */
internal class ShelfStatusItemContent(
  private val items: List<ShelfStatus>,
  private val statusDelegate: MutableState<ShelfStatus>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
    var dirty = changed
    // If the caller gives no verdict on scope, the composer decides: flag 4 if changed, 2 if
    // unchanged.
    if (changed and 6 == 0) {
      dirty = dirty or if (composer.changed(scope)) 4 else 2
    }
    // Index gets the same check, flagged 32 or 16.
    if (changed and 48 == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // The body is skipped only when the masked bits read exactly 146.
    if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      val status: ShelfStatus = items[index]
      composer.startReplaceGroup(652697076)
      sourceInformation(composer, "C*132@7413L15,132@7381L48:ShelfScreen.kt#3z4io8")
      val label = status.label
      // Equality with the delegate's current value decides which chip is highlighted.
      val selected = statusDelegate.value == status
      composer.startReplaceGroup(-1633490746)
      sourceInformation(composer, "CC(remember):ShelfScreen.kt#9igjgp")
      // The click action is rebuilt only when the status ordinal changes; the delegate is captured
      // once with it.
      val invalid = composer.changed(status.ordinal)
      var remembered: Any? = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        remembered = ShelfStatusChipAction(status, statusDelegate)
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      composer.endReplaceGroup()
      InkChip(label, selected, onClick, null, composer, 0, 8)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
