package com.lorverix.app.ui.player.logic

/** Normalized hardware media action, decoupled from the raw key code. */
enum class MediaKeyAction {
  /**
   * Produced both by the play/pause key and by the headset hook.
   */
  TogglePlay,
  Play,
  Pause,
  SeekForward,
  SeekBack,
  Next,
  Previous,
  Stop,

  /** Not a media key we handle — caller should ignore / consume nothing. */
  None,
}
