package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Request and response header maps, each read through [FlexStringMapSerializer].
 */
@Serializable
data class ProxyHeaders(
    @Serializable(with = FlexStringMapSerializer::class)
    val request: Map<String, String> = emptyMap(),
    @Serializable(with = FlexStringMapSerializer::class)
    val response: Map<String, String> = emptyMap()
)
