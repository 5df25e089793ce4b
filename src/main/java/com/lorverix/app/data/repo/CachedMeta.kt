/*
 * Pairs a Meta with the Long recorded in fetchedAt.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.Meta

/**
 * Data class equality compares both meta and fetchedAt.
 */
data class CachedMeta(
    val meta: Meta,
    val fetchedAt: Long,
)
