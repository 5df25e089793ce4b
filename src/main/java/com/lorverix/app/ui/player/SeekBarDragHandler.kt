/*
 * Turns horizontal drags on the seek bar into playback positions. The shared dragFractionState
 * holds the thumb's fraction of the bar during a drag and is null otherwise. Each move reports a
 * scrub position, and only a drag that ends normally commits one.
 */
package com.lorverix.app.ui.player

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lorverix.app.ui.player.logic.GestureMath

private fun seekBarWidth(widthState: MutableFloatState): Float = widthState.floatValue

private fun dragFraction(dragFractionState: MutableState<Float?>): Float? =
  dragFractionState.value

private fun setDragFraction(dragFractionState: MutableState<Float?>, value: Float?) {
  dragFractionState.value = value
}

/** Horizontal drag on the seek bar: scrubs while dragging and commits the position on release. */
internal class SeekBarDragHandler(
  private val widthState: MutableFloatState,
  private val dragFractionState: MutableState<Float?>,
  private val duration: Long,
  private val onCommit: (Long) -> Unit,
  private val onScrub: (Long) -> Unit,
) : PointerInputEventHandler {

  override suspend fun PointerInputScope.invoke() {
    // The start sets the fraction to the touch x divided by the bar width, clamped to 0..1, so
    // x=150 on a 300-wide bar gives 0.5. Each move adds its delta over the width, so a further
    // 30px gives 0.6. A null fraction counts as 0.
    detectHorizontalDragGestures(
      onDragStart = { offset ->
        val f = (offset.x / seekBarWidth(widthState)).coerceIn(0f, 1f)
        setDragFraction(dragFractionState, f)
      },
      onDragEnd = {
        val f = dragFraction(dragFractionState)
        if (f != null && duration > 0) {
          // A commit needs a stored fraction and a positive duration. The fraction is cleared
          // either way.
          onCommit(GestureMath.positionForFraction(f, duration))
        }
        setDragFraction(dragFractionState, null)
      },
      onDragCancel = { setDragFraction(dragFractionState, null) },
      onHorizontalDrag = { change, amount ->
        change.consume()
        val next = ((dragFraction(dragFractionState) ?: 0f)
            + amount / seekBarWidth(widthState)).coerceIn(0f, 1f)
        setDragFraction(dragFractionState, next)
        if (duration > 0) onScrub(GestureMath.positionForFraction(next, duration))
      },
    )
  }
}
