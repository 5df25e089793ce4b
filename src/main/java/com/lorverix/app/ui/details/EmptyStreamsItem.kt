/*
 * Renders the empty state for a details stream list. It picks its wording from whether every
 * source failed, and its retry button refreshes streams through the view model.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorverix.app.data.repo.StreamsResult
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.common.InkButton

internal class EmptyStreamsItem(
    private val result: StreamsResult,
    private val vm: DetailsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Both strings depend on allFailed: true gives the connection hint, and false means the
        // sources answered but had nothing.
        val title = if (result.allFailed) "Sources did not answer" else "No streams found"
        val detail = if (result.allFailed) "Every source failed. Check your connection and try again." else "Your sources have nothing for this yet."
        EmptyBlock(
            title = title,
            message = detail,
            action = {
                val onClick = remember(vm) { vm::refreshStreams }
                InkButton(
                    text = "Try again",
                    onClick = onClick,
                )
            },
        )
    }
}
