package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Stream endpoint response. The list is decoded with [StreamListSerializer].
 */
@Serializable
data class StreamResponse(
    @Serializable(with = StreamListSerializer::class)
    val streams: List<Stream> = emptyList()
)
