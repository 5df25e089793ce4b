/*
 * Lists the nineteen glyph kinds, from Play and Pause through Gear and Star.
 */
package com.lorverix.app.ui.common

enum class GlyphKind {
    Play, Pause, Info, Plus, Check, Share, Close, Search, Eye,
    ChevronDown, ChevronUp, Calendar, Home, Film, Tv, Books, Person, Gear, Star
}
