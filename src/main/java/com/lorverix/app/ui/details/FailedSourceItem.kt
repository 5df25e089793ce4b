/*
 * Shows one failed source as a row with its name, plugin flag and failure message, and wires the
 * row's retry button to the view model through a remembered callback object.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorverix.app.data.repo.SourceStreams
import com.lorverix.app.data.repo.SourceStreamsState

internal class FailedSourceItem(
    private val streams: SourceStreams,
    private val state: SourceStreamsState,
    private val vm: DetailsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val onRetry = remember(vm) { RetrySourceRef(vm) }
        SourceFailedRow(
            name = streams.source.displayName,
            message = (state as SourceStreamsState.Failed).message,
            onRetry = onRetry,
            plugin = streams.source.isPlugin,
        )
    }
}

/** Retry for one failed source: failures are never cached, so reopening the sheet asks it again. */
private class RetrySourceRef(private val vm: DetailsViewModel) : () -> Unit {
    override fun invoke() {
        vm.retryStreams()
    }
}
