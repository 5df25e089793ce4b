package com.lorverix.app.ui.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handles the press/release lifecycle for the player's long-press speed boost.
 * On press: waits for release within [timeoutMs]; if no release arrives in time,
 * triggers [controller]'s beginSpeedHold(). Releases the hold on finger-up.
 */
internal class PlayerPressHandler(
  private val enabled: Boolean,
  private val settings: PlayerSettings,
  private val timeoutMs: Long,
  private val controller: PlayerController,
) {
  suspend fun invoke(scope: PressGestureScope, @Suppress("UNUSED_PARAMETER") offset: Offset) {
    if (!enabled || !settings.longPressSpeedEnabled) return
    // The result is null only when the timeout elapses while the finger is still down. A quick tap
    // or a cancel returns a Boolean, so it never starts the boost.
    val released = withTimeoutOrNull(timeoutMs) {
      scope.tryAwaitRelease()
    }
    if (released == null) {
      controller.beginSpeedHold()
      // tryAwaitRelease returns on release or on cancel, so the hold ends in both cases.
      scope.tryAwaitRelease()
      controller.endSpeedHold()
    }
  }
}
