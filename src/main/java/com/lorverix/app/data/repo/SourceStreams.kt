package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.Source

/** A source paired with the state of its stream fetch. */
data class SourceStreams(
    val source: Source,
    val state: SourceStreamsState,
)
