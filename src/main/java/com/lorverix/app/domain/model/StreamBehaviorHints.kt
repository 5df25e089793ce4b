package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key decodes to an empty list, empty map, false or null;
 * several fields use the Flex serializers instead of the defaults.
 */
@Serializable
data class StreamBehaviorHints(
    @Serializable(with = FlexStringListSerializer::class) val countryWhitelist: List<String> = emptyList(),
    val notWebReady: Boolean = false,
    /**
     * Relation tag for picking the same stream on the next episode:
     * streams sharing a bingeGroup across episodes belong together.
     */
    val bingeGroup: String? = null,
    val proxyHeaders: ProxyHeaders? = null,
    // Request headers as a flat string -> string map.
    @Serializable(with = FlexStringMapSerializer::class) val headers: Map<String, String> = emptyMap(),
    val videoHash: String? = null,
    @Serializable(with = FlexLongSerializer::class)
    val videoSize: Long? = null,
    val filename: String? = null,
)
