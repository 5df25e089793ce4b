package com.lorverix.app.data.db

import androidx.annotation.Keep
import androidx.compose.runtime.Stable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 已安装的源：一份 manifest 加安装信息，按 `sortOrder` 排序。
 */
@Entity(
    tableName = "sources",
    indices = [Index(value = ["manifestUrl"], unique = true)],
)
/**
 * manifestUrl is unique, so inserting a second source with the same manifestUrl fails under the
 * ABORT insert; manifestId has no such constraint.
 */
@Keep
@Stable
data class SourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** 源 manifest 的 URL。 */
    val manifestUrl: String,
    val manifestId: String,
    val manifestJson: String,
    val fetchedAt: Long,
    val enabled: Boolean,
    val sortOrder: Int,
    val installedAt: Long,
    val lastError: String? = null,
    val lastErrorAt: Long? = null,
    val nameOverride: String? = null,
)
