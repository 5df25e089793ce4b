/*
 * Wraps a subtitle list decoded through SubtitleListSerializer; an absent field yields an empty
 * list.
 */
package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SubtitlesResponse(
    @Serializable(with = SubtitleListSerializer::class)
    val subtitles: List<Subtitle> = emptyList()
)
