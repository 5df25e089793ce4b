package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/**
 * One playable offer from a source. Only one of [url], [infoHash], [ytId] or [externalUrl] is
 * usually set; [url] is empty when the stream has none.
 */
@Serializable
data class Stream(
    val url: String = "",
    val name: String? = null,
    val title: String? = null,
    val description: String? = null,
    val infoHash: String? = null,
    val ytId: String? = null,
    val externalUrl: String? = null,
    @Serializable(with = SubtitleListSerializer::class)
    val subtitles: List<Subtitle> = emptyList(),
    val behaviorHints: StreamBehaviorHints = StreamBehaviorHints(),
) {
    /** Headers the player must send: the proxy request headers, then the flat ones on top. */
    val requestHeaders: Map<String, String>
        get() = behaviorHints.proxyHeaders?.request.orEmpty() + behaviorHints.headers
}
