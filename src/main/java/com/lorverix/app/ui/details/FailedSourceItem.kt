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
        // Keyed on vm so one retry callback survives recomposition.
        val onRetry = remember(vm) { RetrySourceRef(vm) }
        // state must be SourceStreamsState.Failed; any other state throws ClassCastException at
        // this cast.
        SourceFailedRow(
            sourceName = streams.source.displayName,
            message = (state as SourceStreamsState.Failed).message,
            onRetry = onRetry,
            isPlugin = streams.source.isPlugin,
        )
    }
}
