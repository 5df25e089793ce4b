package com.lorverix.app.data.repo

import com.lorverix.app.data.remote.AddonErrorKind

/**
 * A source is in exactly one of these states. Failed.kind may be null.
 */
sealed interface SourceStreamsState {
    /** Stream rows for one source; may be empty. */
    data class Loaded(val items: List<StreamItem>) : SourceStreamsState

    /** The stream fetch for this source failed. */
    data class Failed(val message: String, val kind: AddonErrorKind?) : SourceStreamsState

    /** Streams for this source are still loading. */
    data object Loading : SourceStreamsState
}
