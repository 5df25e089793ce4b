package com.lorverix.app.data.db

import androidx.room.Entity

/**
 * "下次再说"：用户忽略的标题，这里只记成员关系与忽略时间。
 */
@Entity(tableName = "dismissed_continue", primaryKeys = ["type", "titleId"])
data class DismissedEntity(
    val type: String,
    val titleId: String,
    val dismissedAt: Long,
)
