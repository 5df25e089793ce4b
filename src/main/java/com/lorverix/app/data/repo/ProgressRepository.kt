package com.lorverix.app.data.repo

import com.lorverix.app.data.db.ProgressEntity
import com.lorverix.app.domain.model.ProgressEntry

/**
 * Both mappers pass arguments by position, so reordering fields in either class silently swaps
 * values of the same type.
 */
fun ProgressEntity.toEntry(): ProgressEntry = ProgressEntry(
    type,
    titleId,
    season,
    episode,
    videoId,
    positionMs,
    durationMs,
    watched,
    updatedAt,
    streamHint,
)

fun ProgressEntry.toEntity(): ProgressEntity = ProgressEntity(
    type,
    titleId,
    season,
    episode,
    videoId,
    positionMs,
    durationMs,
    watched,
    updatedAt,
    streamHint,
)
