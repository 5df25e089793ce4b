/*
 * Renders the loading placeholder row for one source, labelled with that source's display name.
 */
package com.lorverix.app.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorverix.app.data.repo.SourceStreams

private class StreamsSheetSourceLoading(
    private val streams: SourceStreams,
) {
    @Composable
    fun LazyItemScope.Content() {
        SourceLoadingRow(streams.source.displayName)
    }

}
