/*
 * Holds one catalog extra: a name, a required flag, and leniently parsed option values and limit.
 */
package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional, so absent isRequired, options or optionsLimit decode as
 * false, empty or null.
 */
@Serializable
data class CatalogExtra(
    val name: String,
    val isRequired: Boolean = false,
    // Parsed leniently by FlexStringListSerializer.
    @Serializable(with = FlexStringListSerializer::class)
    val options: List<String> = emptyList(),
    // Parsed leniently by FlexIntSerializer.
    @Serializable(with = FlexIntSerializer::class)
    val optionsLimit: Int? = null,
)
