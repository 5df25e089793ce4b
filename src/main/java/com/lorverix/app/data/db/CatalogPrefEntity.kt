/*
 * Stores catalog visibility flags for home and browse, one row per (sourceId, type, catalogId)
 * key.
 */
package com.lorverix.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * 目录偏好：用户为某插件选了哪些目录显示在首页 / 源页。
 */
@Entity(
    tableName = "catalog_prefs",
    primaryKeys = ["sourceId", "type", "catalogId"],
    foreignKeys = [
        ForeignKey(
            entity = SourceEntity::class,
            parentColumns = ["id"],
            childColumns = ["sourceId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
/**
 * Deleting the parent SourceEntity row cascades and deletes its rows here too.
 */
data class CatalogPrefEntity(
    val sourceId: Long,
    val type: String,
    val catalogId: String,
    val showOnHome: Boolean,
    val showInBrowse: Boolean,
)
