/*
 * Draws a muted text button, padded horizontally, that asks the view model to refresh streams.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

internal class RefreshStreamsItem(
    private val vm: DetailsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
        ) {
            InkTextButton(
                text = "Refresh streams",
                onClick = remember(vm) { vm::refreshStreams },
                color = paperMuted,
            )
        }
    }
}
