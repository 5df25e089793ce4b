package com.lorverix.app.ui.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Backed by Compose state, so readers recompose when solid changes.
 */
class ChromeState {
    var solid by mutableStateOf(true)

    /** The screen whose [ChromeSolid] set [solid] last. */
    var owner: Any? = null
}
