package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/** Catalog endpoint response; one bad item is skipped, the rest kept. */
@Serializable
data class CatalogResponse(
    @Serializable(with = MetaPreviewListSerializer::class)
    val metas: List<MetaPreview> = emptyList(),
)

object MetaPreviewListSerializer : TolerantListSerializer<MetaPreview>(MetaPreview.serializer())
