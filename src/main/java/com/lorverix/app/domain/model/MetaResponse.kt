/*
 * Serializable wrapper whose optional meta field decodes to null when absent.
 */
package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class MetaResponse(
    val meta: Meta? = null
)
