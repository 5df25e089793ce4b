package com.lorverix.app.domain.sync

/** A title in the library as the sync server reports it. */
public data class RemoteLibraryItem(
    val id: String,
    val type: String,
    val name: String,
    val poster: String?,
    val addedAt: String?,
)
