package com.lorverix.app.ui.theme

import androidx.compose.ui.graphics.Color

// The palette is deliberately small and classical: a deep brush-ink ground, warm
// paper-toned text, and a single restrained accent chosen by the user.
val Ink = Color(0xFF14110F)           // deep brush ink — the page itself
val InkSurface = Color(0xFF1D1916)    // slightly lifted ink for cards
val Paper = Color(0xFFF2E9DA)         // warm parchment — primary text
val VermilionBase = Color(0xFFC8372D) // 朱砂 — the default accent
/**
 * Fixed, unlike the accent: secondary and hairlines keep this gold whatever the user picks.
 */
val Gold = Color(0xFFC9A45C)          // 黄金 — secondary accent, hairlines

// Muted ink-wash neutrals, derived so hierarchy comes from value rather than new hues.
val PaperMuted = Paper.copy(alpha = 0.62f)
val GoldHairline = Gold.copy(alpha = 0.45f)

// The active accent and the ink / paper colour that reads on it.
val Vermilion: Color get() = Accent.choice.color
/**
 * Read on every access, like Vermilion above: Ink when the accent is Gold, Paper for the others.
 */
val OnAccent: Color get() = Accent.choice.onColor
