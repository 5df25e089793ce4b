/*
 * Serializable link record; every field defaults to empty, so absent keys still decode.
 */
package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class MetaLink(
    val name: String = "",
    val category: String = "",
    val url: String = ""
)
