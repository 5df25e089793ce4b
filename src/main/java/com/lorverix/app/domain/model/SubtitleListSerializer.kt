package com.lorverix.app.domain.model

/**
 * Subtitle list serializer built on [TolerantListSerializer].
 */
object SubtitleListSerializer : TolerantListSerializer<Subtitle>(Subtitle.serializer())
