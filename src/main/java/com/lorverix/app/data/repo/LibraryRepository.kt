package com.lorverix.app.data.repo

import com.lorverix.app.data.db.LibraryDao
import com.lorverix.app.domain.Clock
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.Meta
import com.lorverix.app.domain.model.MetaPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Device-local library, backed by Room. Also serves the sync layer through
 * [snapshot] and the put/remove-from-sync paths.
 */
class LibraryRepository(
  private val dao: LibraryDao,
  private val clock: Clock = SystemClock,
) {
  /**
   * Invoked after local adds and removes; null when nothing listens.
   * Volatile so a value set on one thread is seen by writers on others.
   */
  @Volatile
  var onLocalChange: (() -> Unit)? = null

  fun observeAll(): Flow<List<LibraryItem>> =
    dao.observeAll().map { rows -> rows.map { it.toItem() } }

  fun observeContains(type: String, id: String): Flow<Boolean> = dao.observeContains(type, id)

  /** One-shot view of the local library. */
  suspend fun snapshot(): List<LibraryItem> = dao.getAll().map { it.toItem() }

  /**
   * addedAt comes from the injected clock, so tests can fix it.
   */
  suspend fun add(meta: Meta) = add(
    LibraryItem(
      type = meta.type,
      id = meta.id,
      name = meta.title,
      poster = meta.poster,
      background = meta.background,
      year = meta.displayYear,
      genres = meta.allGenres,
      addedAt = clock.nowMs(),
    ),
  )

  /**
   * The stored type defaults to preview.type, but a caller may pass another; genres are taken as
   * given.
   */
  suspend fun add(preview: MetaPreview, type: String = preview.type) = add(
    LibraryItem(
      type = type,
      id = preview.id,
      name = preview.title,
      poster = preview.poster,
      background = preview.background,
      year = preview.displayYear,
      genres = preview.genres,
      addedAt = clock.nowMs(),
    ),
  )

  suspend fun add(item: LibraryItem) {
    // The listener runs only after the write returns; if the write throws, it is not called.
    dao.upsert(item.toEntity())
    onLocalChange?.invoke()
  }

  suspend fun remove(type: String, id: String) {
    // Same order as add: delete first, then notify, so a listener reading the store sees the row
    // gone.
    dao.delete(type, id)
    onLocalChange?.invoke()
  }

  /** Stores items received from sync; does not signal [onLocalChange]. */
  suspend fun putFromSync(items: List<LibraryItem>) =
    items.forEach { dao.upsert(it.toEntity()) }

  /** Deletes items by id on behalf of sync; does not signal [onLocalChange]. */
  suspend fun removeIdsFromSync(ids: Collection<String>) =
    ids.forEach { dao.deleteById(it) }
}
