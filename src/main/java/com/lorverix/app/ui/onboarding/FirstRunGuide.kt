package com.lorverix.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.InkTextButton

/**
 * Today's first-run guide for an install with no enabled source: "Add a source" leads to the You
 * tab ([onOpenLibrary]); [onDismiss] hides the guide for good (the caller persists that).
 */
@Composable
fun FirstRunGuide(onOpenLibrary: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    EmptyBlock(
        title = "Welcome to Lorverix",
        message = "Lorverix shows what your own sources provide. Add a source with its manifest link and its catalogs will fill Today, Movies and Series.",
        modifier = modifier,
        action = {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                InkButton("Add a source", onClick = onOpenLibrary)
                InkTextButton("Dismiss", onClick = onDismiss)
            }
        },
    )
}
