package com.lorverix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorverix.app.ui.theme.Gold

/** Stands in for the brush-ink circle (ensō) above empty states, which ships no art: one solid gold disc. */
@Composable
fun InkCircle(modifier: Modifier = Modifier) {
    Box(modifier.background(Gold, CircleShape))
}
