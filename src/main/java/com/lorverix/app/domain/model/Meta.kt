/*
 * Meta holds the full metadata of one catalog item, decoded from JSON through
 * kotlinx.serialization with custom serializers for its list fields. Its derived properties merge
 * singular and plural fields that carry the same data, and toPreview reduces it to a MetaPreview.
 */
package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the JSON decode to empty strings, nulls or
 * empty lists.
 */
@Serializable
data class Meta(
    val id: String = "",
    val type: String = "",
    val name: String = "",
    val poster: String? = null,
    val posterShape: String? = null,
    val background: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val releaseInfo: String? = null,
    val released: String? = null,
    val year: String? = null,
    val runtime: String? = null,
    val imdbRating: String? = null,
    @Serializable(with = FlexStringListSerializer::class) val genres: List<String> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class) val genre: List<String> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class) val cast: List<String> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class) val director: List<String> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class) val directors: List<String> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class) val writer: List<String> = emptyList(),
    @Serializable(with = FlexStringListSerializer::class) val writers: List<String> = emptyList(),
    val country: String? = null,
    val language: String? = null,
    val awards: String? = null,
    val website: String? = null,
    @Serializable(with = TrailerListSerializer::class) val trailers: List<Trailer> = emptyList(),
    @Serializable(with = StreamListSerializer::class) val trailerStreams: List<Stream> = emptyList(),
    @Serializable(with = MetaLinkListSerializer::class) val links: List<MetaLink> = emptyList(),
    @Serializable(with = VideoListSerializer::class) val videos: List<Video> = emptyList(),
    val behaviorHints: MetaBehaviorHints = MetaBehaviorHints(),
) {
    // Falls back to id when name is empty or only whitespace, so name "  " with id "tt1" gives
    // "tt1".
    val title: String get() = name.ifBlank { id }

    // The plural list comes first, and distinct keeps first-occurrence order, so ["Drama"] +
    // ["Drama", "Crime"] gives ["Drama", "Crime"].
    val allGenres: List<String>
        get() = (genres + genre).distinct()

    val allDirectors: List<String>
        get() = (directors + director).distinct()

    val allWriters: List<String>
        get() = (writers + writer).distinct()

    // A blank releaseInfo still wins over year and then becomes null, so releaseInfo "" with year
    // "2010" gives null.
    val displayYear: String?
        get() = (releaseInfo ?: year)?.takeIf { it.isNotBlank() }

    // True only if at least one video has both a season and an episode, and false when videos is
    // empty.
    val isSeriesLike: Boolean
        get() = videos.any { it.season != null && it.episode != null }

    // The preview takes the merged genres as genre and leaves out cast, crew, links, trailers and
    // videos.
    fun toPreview() = MetaPreview(
        id = id,
        type = type,
        name = name,
        poster = poster,
        posterShape = posterShape,
        background = background,
        logo = logo,
        description = description,
        releaseInfo = releaseInfo,
        imdbRating = imdbRating,
        runtime = runtime,
        year = year,
        genre = allGenres,
    )
}
