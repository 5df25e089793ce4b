package com.lorverix.app.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The user-chosen accent, resolved for synchronous reads during composition. The theme
 * writes it; the accent-derived [Vermilion]/[OnAccent] getters read it, so changing the
 * setting recomposes the accents.
 */
object Accent {
    /**
     * Snapshot state, so composables reading the accent getters recompose whenever the theme
     * changes it.
     */
    var choice by mutableStateOf(AccentChoice.Vermilion)
}
