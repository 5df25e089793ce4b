package com.lorverix.app.data.db

import androidx.annotation.Keep
import androidx.compose.runtime.Stable
import androidx.room.Entity

/**
 * 单集进度行。
 */
@Entity(
    tableName = "progress",
    primaryKeys = ["type", "titleId", "season", "episode"],
)
/**
 * Key is type, titleId, season and episode, so writing the same episode again replaces its row;
 * videoId is not part of it.
 */
@Keep
@Stable
data class ProgressEntity(
    val type: String,
    val titleId: String,
    val season: Int,
    val episode: Int,
    val videoId: String,
    val positionMs: Long,
    val durationMs: Long,
    val watched: Boolean,
    val updatedAt: Long,
    /** 该集可选的 stream 提示。 */
    val streamHint: String? = null,
)
