package com.lorverix.app.data.db

import androidx.room.Entity

/**
 * 用户追更列表。
 */
@Entity(tableName = "library", primaryKeys = ["type", "id"])
data class LibraryEntity(
    val type: String,
    val id: String,
    val name: String,
    val poster: String?,
    val background: String?,
    val year: String?,
    val genres: String,
    val addedAt: Long,
)
