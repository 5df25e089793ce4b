/*
 * Subtitle text edge styles, each mapped one-to-one onto a CaptionStyleCompat edge type by
 * SubtitleStyleApplier.
 */
package com.lorverix.app.ui.player

enum class SubtitleEdge { NONE, OUTLINE, DROP_SHADOW, RAISED }
