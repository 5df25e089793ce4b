package com.lorverix.app.ui.details

import com.lorverix.app.data.repo.StreamsResult

/** Streams sheet state: its target, the loaded result and whether an automatic pick is pending. */
data class StreamsSheet(
    val target: StreamTarget,
    val result: StreamsResult? = null,
    val autoPending: Boolean = false,
)
