package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

// ============================================================
// Subtitle Models
// ============================================================

@Serializable
data class Subtitle(
    val url: String,
    val id: String = "",
    val lang: String = "und",
    val label: String? = null
)
