package com.lorverix.app.ui.nav

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Height of the TopBar, used to offset the content below it. */
val TopBarHeight = 58.dp

/** Read/set "is the top bar in its solid state". Defaults true. */
val LocalChrome = compositionLocalOf { ChromeState() }

/**
 * Total height of the pinned TopBar (status-bar inset + the 58 dp bar), for padding a screen's
 * content top so it starts below the top chrome instead of flowing behind it.
 */
@Composable
fun topBarInset(): Dp =
    WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + TopBarHeight

/**
 * Declare, for this screen, whether the top bar is in its opaque state. Auto-resets to solid when
 * the screen disposes.
 */
@Composable
fun ChromeSolid(solid: Boolean) {
    // Captured once, so the dispose callback resets the same state object the effect set.
    val st = LocalChrome.current
    val owner = remember { Any() }
    // Keyed on solid, so each new value re-runs the effect and the latest one wins.
    LaunchedEffect(solid) { st.solid = solid; st.owner = owner }
    // Keyed on Unit, so this runs only when the screen leaves composition and restores the solid
    // default for the next screen, unless that screen has already declared its own state (the
    // leaving screen disposes only after its exit animation).
    DisposableEffect(Unit) { onDispose { if (st.owner === owner) st.solid = true } }
}
