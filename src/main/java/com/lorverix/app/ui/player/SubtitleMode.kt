/*
 * Enumerates three subtitle display modes; no behavior is attached here.
 */
package com.lorverix.app.ui.player

enum class SubtitleMode {
    OFF_UNLESS_NEEDED,
    ALWAYS_ON,
    FORCED_ONLY,
}
