package com.lorverix.app.domain.model

/** A title on the user's shelf. */
data class LibraryItem(
    val type: String,
    val id: String,
    val name: String,
    val poster: String?,
    val background: String?,
    val year: String?,
    val genres: List<String>,
    val addedAt: Long,
)
