/*
 * Defines the selectable accent inks, each pairing a colour with the ink or paper colour for
 * content on it, and maps a setting key back to its entry.
 */
package com.lorverix.app.ui.theme

import androidx.compose.ui.graphics.Color

/** The accent ink choices. Anything else falls back to vermilion. */
enum class AccentChoice(
    val key: String,
    val label: String,
    val color: Color,
    val onColor: Color,
) {
    Vermilion("vermilion", "Vermilion", VermilionBase, Paper),
    Gold("gold", "Gold", Color(0xFFC9A45C), Ink),
    Jade("jade", "Jade", Color(0xFF2F7D68), Paper),
    Indigo("indigo", "Indigo", Color(0xFF4A5FA8), Paper),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Gold" instead of "gold" finds no entry and
         * falls back to Vermilion.
         */
        fun of(key: String): AccentChoice = entries.firstOrNull { it.key == key } ?: Vermilion
    }
}
