/*
 * Models a manifest decoded with kotlinx.serialization: identity and text fields, optional logo,
 * background and contact, four lists, and behavior hints.
 */
package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the input take it: `{}` decodes to blank
 * strings, null optionals and empty lists. The four lists are read through their named custom
 * serializers rather than the stock list serializer.
 */
@Serializable
data class Manifest(
    val id: String = "",
    val name: String = "",
    val version: String = "",
    val description: String = "",
    val logo: String? = null,
    val background: String? = null,
    val contactEmail: String? = null,
    @Serializable(with = ResourceListSerializer::class)
    val resources: List<ManifestResource> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class)
    val types: List<String> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class)
    val idPrefixes: List<String> = emptyList(),
    @Serializable(with = CatalogListSerializer::class)
    val catalogs: List<ManifestCatalog> = emptyList(),
    val behaviorHints: ManifestBehaviorHints = ManifestBehaviorHints(),
)
