/*
 * Merges two Meta records field by field, with the receiver's non-blank values winning and the
 * other record filling gaps. Text fields go through pickNonBlank, string lists through a
 * case-insensitive union, and videos through a union keyed by season and episode or else by id.
 */
package com.lorverix.app.domain

import com.lorverix.app.domain.model.Meta
import com.lorverix.app.domain.model.Video

/**
 * A blank a such as "  " falls through to b, even when b is itself blank or null.
 */
private fun pickNonBlank(a: String?, b: String?): String? = a?.takeIf { it.isNotBlank() } ?: b

/** Union where non-empty [a] wins; stable order, case-insensitive de-dup. */
private fun unionCi(a: List<String>, b: List<String>): List<String> {
    // When one side is empty the other is returned as-is, with no de-dup, so duplicates inside a
    // single list survive.
    if (b.isEmpty()) return a
    if (a.isEmpty()) return b
    val seen = HashSet<String>(a.size + b.size)
    // Keys are trimmed and lowercased, but the first original spelling is kept, so ["Drama"] +
    // ["drama ", "Crime"] gives ["Drama", "Crime"].
    return (a + b).filter { s -> seen.add(s.trim().lowercase()) }
}

private fun unionVideos(a: List<Video>, b: List<Video>): List<Video> {
    if (b.isEmpty()) return a
    if (a.isEmpty()) return b
    val seen = HashSet<Pair<Int, Any>>(a.size + b.size)
    // Videos with both season and episode de-dup by season+episode, all others by id.
    fun keyOf(v: Video): Pair<Int, Any> =
        if (v.season != null && v.episode != null) v.season to v.episode
        else -1 to v.id
    // Entries from a come first, so an a video for S1E2 hides any b video for S1E2, even one with
    // a different id.
    return (a + b).filter { v -> seen.add(keyOf(v)) }
}

/** Field-wise merge: non-empty [this] takes precedence, [other] fills the gaps. */
fun Meta.mergedWith(other: Meta?): Meta {
    if (other == null) return this
    // Trailers, trailer streams and links are taken wholesale from one side rather than merged,
    // and hasScheduledVideos is true if either side sets it.
    return copy(
        type = type.ifBlank { other.type },
        name = name.ifBlank { other.name },
        poster = pickNonBlank(poster, other.poster),
        posterShape = pickNonBlank(posterShape, other.posterShape),
        background = pickNonBlank(background, other.background),
        logo = pickNonBlank(logo, other.logo),
        description = pickNonBlank(description, other.description),
        releaseInfo = pickNonBlank(releaseInfo, other.releaseInfo),
        released = pickNonBlank(released, other.released),
        year = pickNonBlank(year, other.year),
        runtime = pickNonBlank(runtime, other.runtime),
        imdbRating = pickNonBlank(imdbRating, other.imdbRating),
        genres = unionCi(genres, other.genres),
        genre = unionCi(genre, other.genre),
        cast = unionCi(cast, other.cast),
        director = unionCi(director, other.director),
        directors = unionCi(directors, other.directors),
        writer = unionCi(writer, other.writer),
        writers = unionCi(writers, other.writers),
        country = pickNonBlank(country, other.country),
        language = pickNonBlank(language, other.language),
        awards = pickNonBlank(awards, other.awards),
        website = pickNonBlank(website, other.website),
        trailers = trailers.ifEmpty { other.trailers },
        trailerStreams = trailerStreams.ifEmpty { other.trailerStreams },
        links = links.ifEmpty { other.links },
        videos = unionVideos(videos, other.videos),
        behaviorHints = behaviorHints.copy(
            defaultVideoId = behaviorHints.defaultVideoId ?: other.behaviorHints.defaultVideoId,
            hasScheduledVideos = behaviorHints.hasScheduledVideos || other.behaviorHints.hasScheduledVideos,
        ),
    )
}
