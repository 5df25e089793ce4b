/*
 * Reads and writes installed sources and their per-catalog preferences. Sources come out ordered
 * by sortOrder then id, either as a Flow that re-emits when the table changes or as a one-shot
 * list. insert aborts on a duplicate manifestUrl and returns the generated id, which delete and
 * the single-column setters take to target a row. Preference rows are listed per sourceId and
 * removed by sourceId, type and catalogId.
 */
package com.lorverix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SourceDao {
    /**
     * id breaks ties between equal sortOrder values, so the order stays stable.
     */
    @Query("SELECT * FROM sources ORDER BY sortOrder ASC, id ASC")
    fun observeAll(): Flow<List<SourceEntity>>

    @Query("SELECT * FROM sources ORDER BY sortOrder ASC, id ASC")
    suspend fun getAll(): List<SourceEntity>

    /**
     * manifestUrl has a unique index, so at most one row can match.
     */
    @Query("SELECT * FROM sources WHERE manifestUrl = :url LIMIT 1")
    suspend fun getByUrl(url: String): SourceEntity?

    @Query("SELECT * FROM sources WHERE manifestId = :manifestId LIMIT 1")
    suspend fun getByManifestId(manifestId: String): SourceEntity?

    @Query("SELECT * FROM sources WHERE id = :id")
    suspend fun getById(id: Long): SourceEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: SourceEntity): Long

    /**
     * Matches the row by id and overwrites every column.
     */
    @Update
    suspend fun update(entity: SourceEntity)

    @Query("DELETE FROM sources WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM sources")
    suspend fun deleteAll()

    @Query("UPDATE sources SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: Long, enabled: Boolean)

    @Query("UPDATE sources SET sortOrder = :order WHERE id = :id")
    suspend fun setOrder(id: Long, order: Int)

    /**
     * COALESCE yields -1 instead of null when the table is empty, so the first source gets order 0.
     */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM sources")
    suspend fun maxOrder(): Int

    @Query("UPDATE sources SET nameOverride = :name WHERE id = :id")
    suspend fun setNameOverride(id: Long, name: String?)

    /**
     * Passing null for both clears the recorded error.
     */
    @Query("UPDATE sources SET lastError = :error, lastErrorAt = :at WHERE id = :id")
    suspend fun setError(id: Long, error: String?, at: Long?)

    // —— catalog_prefs ——
    @Query("SELECT * FROM catalog_prefs")
    fun observePrefs(): Flow<List<CatalogPrefEntity>>

    @Query("SELECT * FROM catalog_prefs WHERE sourceId = :sourceId")
    suspend fun getPrefs(sourceId: Long): List<CatalogPrefEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPref(pref: CatalogPrefEntity)

    @Query(
        "DELETE FROM catalog_prefs WHERE sourceId = :sourceId AND type = :type AND catalogId = :catalogId",
    )
    suspend fun deletePref(sourceId: Long, type: String, catalogId: String)
}
