package com.lorverix.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Only primary and onPrimary follow the accent; every other role stays fixed ink, paper or gold.
 */
private fun inkScheme(accent: AccentChoice): ColorScheme = darkColorScheme(
    primary = accent.color,
    onPrimary = accent.onColor,
    secondary = Gold,
    onSecondary = Ink,
    background = Ink,
    onBackground = Paper,
    surface = InkSurface,
    onSurface = Paper,
    surfaceVariant = InkSurface,
    onSurfaceVariant = PaperMuted,
    outline = GoldHairline,
    outlineVariant = GoldHairline,
)

/** Multiplies the base type scale: s 90% / m 100% / l 118%, via a density fontScale override. */
fun fontScaleFactor(key: String): Float = when (key) {
    "s" -> 0.9f
    "l" -> 1.18f
    else -> 1.0f
}

/**
 * The Lorverix theme — permanently dark. The app reads like an ink screen: a single dark ink
 * ground, warm paper type, and the one accent.
 *
 * Two enum settings recompose the theme live:
 * - [accent] drives the accent ink (default: vermilion).
 * - [fontScale] applies a global font-size factor via a density override (default: medium).
 */
@Composable
fun LorverixTheme(
    accent: String = "vermilion",
    fontScale: String = "m",
    content: @Composable () -> Unit,
) {
    // Unknown keys resolve to Vermilion here, and both the scheme and Accent.choice use this one
    // result.
    val accentChoice = AccentChoice.of(accent)
    // Keep the accent-derived getters in step during composition, so every screen
    // recomposes with the right colour.
    if (Accent.choice != accentChoice) Accent.choice = accentChoice
    // Multiplies the inherited fontScale rather than replacing it: a system scale of 1.3 with "l"
    // gives 1.3 × 1.18 = 1.534.
    val base = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(base.density, base.fontScale * fontScaleFactor(fontScale)),
    ) {
        MaterialTheme(
            colorScheme = inkScheme(accentChoice),
            typography = LorverixTypography,
            content = content,
        )
    }
}
