package com.lorverix.app.domain

/**
 * Client-side filter by title type. [accepts] tests a type case-insensitively, and the [label]s
 * double as the selector copy.
 */
enum class TypeFilter(val label: String) {
    All("All"),
    Movies("Movies"),
    Series("Series"),
    Other("Other");

    fun accepts(type: String): Boolean = when (this) {
        All -> true
        Movies -> type.equals("movie", ignoreCase = true)
        Series -> type.equals("series", ignoreCase = true)
        // Other is the complement of Movies and Series, so a blank or unknown type lands here and
        // every type matches exactly one of the three.
        Other -> !type.equals("movie", ignoreCase = true) && !type.equals("series", ignoreCase = true)
    }
}
