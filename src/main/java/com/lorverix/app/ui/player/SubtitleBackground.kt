/*
 * Subtitle backdrop: SubtitleStyleApplier renders NONE transparent and BOX as black with the set
 * opacity.
 */
package com.lorverix.app.ui.player

enum class SubtitleBackground { NONE, BOX }
