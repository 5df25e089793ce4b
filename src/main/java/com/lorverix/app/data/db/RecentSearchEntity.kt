package com.lorverix.app.data.db

import androidx.annotation.Keep
import androidx.compose.runtime.Stable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 最近搜索记录：以 `text` 为主键（同一关键词 upsert 覆盖 `searchedAt`），
 * 按 `searchedAt` DESC 读取最新。
 */
@Entity(tableName = "recent_searches")
@Keep
@Stable
data class RecentSearchEntity(
    @PrimaryKey val text: String,
    val searchedAt: Long,
)
