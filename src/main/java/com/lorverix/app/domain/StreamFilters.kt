package com.lorverix.app.domain

import com.lorverix.app.data.repo.StreamItem

/**
 * Stream filtering for the stream picker: narrow a resolved stream list by quality
 * and language. Option lists are derived from the streams themselves, so they only
 * offer what is really selectable.
 */
object StreamFilters {

    /**
     * @param quality a [Resolution.label] the user picked, or null for "All".
     * @param language a language code the user picked, or null for "All".
     */
    fun apply(items: List<StreamItem>, quality: String?, language: String?): List<StreamItem> =
        items.filter { item ->
            if (quality != null && item.quality.resolution?.label != quality) return@filter false
            // Once a language is picked, streams with no detected language are dropped; a picked
            // quality likewise drops streams with no resolution.
            if (language != null && language !in languagesOf(item)) return@filter false
            true
        }

    /** Labels only for resolutions actually present -- an empty chip would filter to nothing. */
    fun qualityOptions(items: List<StreamItem>): List<String> {
        // Ordering comes from Resolution.entries, not from the streams, so chips run highest first
        // whatever order the streams arrive in.
        val present = items.mapNotNull { it.quality.resolution }.toSet()
        return Resolution.entries.filter { it in present }.map { it.label }
    }

    /**
     * Language codes present, most common first, capped at six. Detected from the
     * stream's name and detail plus its quality's language flags.
     */
    fun languageOptions(items: List<StreamItem>): List<String> =
        items.flatMap { languagesOf(it) }
            .groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }
            .map { it.key }
            .take(6)

    /**
     * The newline keeps the end of the name from running into the start of the detail; a null
     * detail leaves an empty second line.
     */
    fun languagesOf(item: StreamItem): List<String> =
        StreamLanguages.detect("${item.displayName}\n${item.detail.orEmpty()}", item.quality.languageFlags)
}
