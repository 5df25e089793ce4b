package com.lorverix.app.data.repo

import com.lorverix.app.data.db.MetaCacheDao
import com.lorverix.app.data.db.MetaCacheEntity
import com.lorverix.app.domain.model.Meta
import com.lorverix.app.domain.model.stremioJson
import kotlinx.coroutines.flow.Flow

/**
 * Room-backed [MetaStore]. Persists resolved [Meta] as JSON using `stremioJson`; a corrupt row
 * decodes to null in [get] (treated as a miss, never a crash). [prune] keeps the [KEEP] newest rows.
 */
class RoomMetaStore(private val dao: MetaCacheDao) : MetaStore {
    override suspend fun get(type: String, id: String): CachedMeta? {
        val row = dao.get(type, id) ?: return null
        // Any decode failure, such as a row written before a Meta shape change, becomes a cache
        // miss.
        return try {
            CachedMeta(stremioJson.decodeFromString(Meta.serializer(), row.json), row.fetchedAt)
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun put(type: String, id: String, meta: Meta, fetchedAt: Long) {
        // Upsert replaces an existing row with the same type and id, refreshing its fetchedAt.
        dao.upsert(
            MetaCacheEntity(
                type = type,
                id = id,
                json = stremioJson.encodeToString(Meta.serializer(), meta),
                fetchedAt = fetchedAt,
            ),
        )
    }

    override suspend fun prune() {
        dao.prune(KEEP)
    }

    override fun observeChanges(): Flow<Int> = dao.observeCount()

    private companion object {
        // Row cap handed to dao.prune; rows beyond it are removed.
        const val KEEP = 400
    }
}
