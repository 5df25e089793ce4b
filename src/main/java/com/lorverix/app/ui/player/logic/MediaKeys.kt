package com.lorverix.app.ui.player.logic

/**
 * Maps Android keycodes to transport actions, using the raw keycode values
 * so no `android.*` type is needed. Keys we don't recognize map to
 * [MediaKeyAction.None].
 */
object MediaKeys {

  /**
   * The literal values must stay equal to the Android keycodes named beside them. Step and
   * fast-forward or rewind keys share one seek action, so callers cannot tell them apart.
   */
  fun actionFor(keyCode: Int): MediaKeyAction = when (keyCode) {
    // KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_HEADSETHOOK
    85, 79 ->
      MediaKeyAction.TogglePlay
    // KEYCODE_MEDIA_PLAY
    126 -> MediaKeyAction.Play
    // KEYCODE_MEDIA_PAUSE
    127 -> MediaKeyAction.Pause
    // KEYCODE_MEDIA_NEXT
    87 -> MediaKeyAction.Next
    // KEYCODE_MEDIA_PREVIOUS
    88 -> MediaKeyAction.Previous
    // KEYCODE_MEDIA_STEP_FORWARD, KEYCODE_MEDIA_FAST_FORWARD
    274,
    90 -> MediaKeyAction.SeekForward
    // KEYCODE_MEDIA_STEP_BACKWARD, KEYCODE_MEDIA_REWIND
    275,
    89 -> MediaKeyAction.SeekBack
    // KEYCODE_MEDIA_STOP
    86 -> MediaKeyAction.Stop
    else -> MediaKeyAction.None
  }
}
