package com.lorverix.app.domain.model

/**
 * Source-attributed failure: which source failed and why.
 */
data class SourceError(
    val sourceId: Long,
    val sourceName: String,
    val message: String,
)
