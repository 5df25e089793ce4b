/*
 * Room table row describing a plugin source repository; the unique index on manifestUrl lets at
 * most one row hold a given URL.
 */
package com.lorverix.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// 插件源仓库: 持久化的 Manifest URL 及其内容字段。consentedAt 非 null 即用户确认过;
// lastError 为上次失败的摘要。
@Entity(
    tableName = "plugin_repos",
    indices = [Index("manifestUrl", unique = true)],
)
/**
 * id defaults to 0, so Room treats it as unset and assigns a new key on insert.
 */
data class PluginRepoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val manifestUrl: String,
    val repoId: String,
    val name: String,
    val version: String,
    val description: String,
    val author: String?,
    val fetchedAt: Long,
    val consentedAt: Long?,
    val lastError: String?,
)
