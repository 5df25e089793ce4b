/*
 * Declares the queries for meta_cache, whose rows are keyed by (type, id): whole-row replace on
 * write, single and full reads, a live row count, and age-based pruning.
 */
package com.lorverix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MetaCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(entity: MetaCacheEntity)
    @Query("SELECT * FROM meta_cache WHERE type = :type AND id = :id") suspend fun get(type: String, id: String): MetaCacheEntity?
    @Query("SELECT * FROM meta_cache") suspend fun getAll(): List<MetaCacheEntity>
    /**
     * Re-emits whenever meta_cache is written, so a displayed cache size stays current.
     */
    @Query("SELECT count(*) FROM meta_cache") fun observeCount(): Flow<Int>

    /** 按 fetchedAt 降序取第 [keep] 条（从 0 起计），删除比它更早的记录。 */
    @Query("DELETE FROM meta_cache WHERE fetchedAt < (SELECT fetchedAt FROM meta_cache ORDER BY fetchedAt DESC LIMIT 1 OFFSET :keep)")
    suspend fun prune(keep: Int)

    @Query("DELETE FROM meta_cache") suspend fun deleteAll()
}
