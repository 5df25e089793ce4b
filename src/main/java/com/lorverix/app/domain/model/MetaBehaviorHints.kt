package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/** `behaviorHints` carried on a meta object (defaultVideoId, scheduled videos). */
@Serializable
data class MetaBehaviorHints(
    val defaultVideoId: String? = null,
    val hasScheduledVideos: Boolean = false,
)
