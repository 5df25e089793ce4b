/*
 * Converts between Room library rows and domain library items, storing genres as one pipe-joined
 * string and splitting them back on read.
 */
@file:JvmName("LibraryRepositoryKt")

package com.lorverix.app.data.repo

import com.lorverix.app.data.db.LibraryEntity
import com.lorverix.app.domain.model.LibraryItem

/**
 * Blank pieces are dropped, so a stored "Drama||Crime" reads back as [Drama, Crime].
 */
fun LibraryEntity.toItem(): LibraryItem = LibraryItem(
  type = type,
  id = id,
  name = name,
  poster = poster,
  background = background,
  year = year,
  genres = genres.split('|').filter { it.isNotBlank() },
  addedAt = addedAt,
)

fun LibraryItem.toEntity(): LibraryEntity = LibraryEntity(
  type = type,
  id = id,
  name = name,
  poster = poster,
  background = background,
  year = year,
  genres = genres.joinToString("|"),
  addedAt = addedAt,
)
