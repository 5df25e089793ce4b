/*
 * Renders the failure row for one source, with its display name and failure message. Its retry
 * action calls the view model's retryStreams.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorverix.app.data.repo.SourceStreams
import com.lorverix.app.data.repo.SourceStreamsState

private class StreamsSheetSourceFailure(
    private val streams: SourceStreams,
    private val state: SourceStreamsState,
    private val vm: DetailsViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        SourceFailedRow(
            name = streams.source.displayName,
            message = (state as SourceStreamsState.Failed).message,
            onRetry = vm::retryStreams,
            false,
        )
    }

}
