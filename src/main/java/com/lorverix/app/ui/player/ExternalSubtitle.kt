/*
 * Holds one external subtitle track as kotlinx-serializable data, with nullable language, label
 * and source name.
 */
package com.lorverix.app.ui.player

import kotlinx.serialization.Serializable

@Serializable
data class ExternalSubtitle(
    val url: String,
    val language: String?,
    val label: String?,
    val sourceName: String?,
    val sourceOrder: Int = 0,
    val hashMatched: Boolean = false,
)
