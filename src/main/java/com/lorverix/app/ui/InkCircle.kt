package com.lorverix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import com.lorverix.app.ui.theme.Gold
import com.lorverix.app.ui.theme.InkSurface

/** The brush-ink circle (ensō) drawn above empty states: a lifted-ink disc ringed in gold. */
@Composable
fun InkCircle(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val r = size.minDimension / 2f
        drawCircle(InkSurface, r)
        drawCircle(Gold, r * 0.86f, style = Stroke(width = r * 0.1f))
    }
}
