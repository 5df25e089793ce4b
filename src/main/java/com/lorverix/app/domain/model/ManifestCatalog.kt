package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/**
 * One catalog declared by an addon manifest.
 */
@Serializable
data class ManifestCatalog(
    val type: String,
    val id: String,
    val name: String = "",
    // List-valued fields go through lenient serializers instead of the default list serializer.
    @Serializable(with = CatalogExtraListSerializer::class)
    val extra: List<CatalogExtra> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class)
    val extraRequired: List<String> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class)
    val extraSupported: List<String> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class)
    val genres: List<String> = emptyList(),
)
