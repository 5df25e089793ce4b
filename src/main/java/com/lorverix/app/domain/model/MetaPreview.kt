package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/**
 * One title as a catalog lists it. Every field has a default, so a catalog item missing any key
 * still decodes.
 */
@Serializable
data class MetaPreview(
    val id: String = "",
    val type: String = "",
    val name: String = "",
    val poster: String? = null,
    val posterShape: String? = null,
    val background: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val releaseInfo: String? = null,
    val imdbRating: String? = null,
    val runtime: String? = null,
    val year: String? = null,
    @Serializable(with = FlexStringListSerializer::class) val genres: List<String> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class) val genre: List<String> = emptyList(),
) {
    // Same fallbacks as Meta, so a preview and its meta show the same title and year.
    val title: String get() = name.ifBlank { id }

    val displayYear: String?
        get() = (releaseInfo ?: year)?.takeIf { it.isNotBlank() }
}
