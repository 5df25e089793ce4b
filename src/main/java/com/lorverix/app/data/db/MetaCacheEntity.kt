/*
 * Holds one cached JSON text per (type, id) pair, with the fetchedAt value that prune orders by.
 */
package com.lorverix.app.data.db

import androidx.room.Entity

@Entity(tableName = "meta_cache", primaryKeys = ["type", "id"])
data class MetaCacheEntity(
    val type: String,
    val id: String,
    val json: String,
    val fetchedAt: Long,
)
