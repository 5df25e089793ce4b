package com.lorverix.app.ui.player

/**
 * Source of player settings. [save] is an optional write-back that does nothing by default.
 */
interface PlayerSettingsProvider {
  fun current(): PlayerSettings
  /**
   * The default is a no-op, so read-only providers need only implement current().
   */
  fun save(settings: PlayerSettings) {}
}
