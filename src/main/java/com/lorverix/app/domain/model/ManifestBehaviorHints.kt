package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/** `behaviorHints` of a manifest. */
@Serializable
data class ManifestBehaviorHints(
    val adult: Boolean = false,
    val configurationRequired: Boolean = false,
)
