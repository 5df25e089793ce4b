package com.lorverix.app.domain

import com.lorverix.app.domain.model.MetaPreview

/** A catalog title resolved to a poster preview. */
data class PickCandidate(
    val preview: MetaPreview,
    val type: String,
    val sourceId: Long?,
)
