package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/**
 * One video of a meta (an episode for series). Addons name the title `title` or `name` and the
 * summary `overview` or `description`; the display values take whichever is present.
 */
@Serializable
data class Video(
    val id: String = "",
    val title: String? = null,
    val name: String? = null,
    @Serializable(with = FlexIntSerializer::class) val season: Int? = null,
    @Serializable(with = FlexIntSerializer::class) val episode: Int? = null,
    val released: String? = null,
    val thumbnail: String? = null,
    val overview: String? = null,
    val description: String? = null,
) {
    val displayTitle: String?
        get() = title?.takeIf { it.isNotBlank() } ?: name?.takeIf { it.isNotBlank() }

    val displayOverview: String?
        get() = overview?.takeIf { it.isNotBlank() } ?: description?.takeIf { it.isNotBlank() }
}
