package com.lorverix.app.data.db

import androidx.room.Entity

/**
 * 目录偏好：用户为某插件选了哪些目录显示在首页 / 源页。
 */
@Entity(tableName = "catalog_config", primaryKeys = ["sourceId", "type", "catalogId"])
data class CatalogPrefEntity(
    val sourceId: Long,
    val type: String,
    val catalogId: String,
    val showOnHome: Boolean,
    val showInBrowse: Boolean,
)
