/*
 * Room access to playback progress rows and to dismissed entries in dismissed_continue. Rows are
 * selected by type and titleId, and a single episode also by season and episode. One-shot suspend
 * reads sit beside Flow versions that emit again when their table changes. Writes replace rows on
 * conflict.
 */
package com.lorverix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

// 播放历史
@Dao
interface ProgressDao {
    /**
     * Returns an empty list, not null, when the title has no rows.
     */
    @Query("SELECT * FROM progress WHERE type = :type AND titleId = :titleId")
    suspend fun getForTitle(type: String, titleId: String): List<ProgressEntity>

    @Query("SELECT * FROM progress WHERE type = :type AND titleId = :titleId")
    fun observeForTitle(type: String, titleId: String): Flow<List<ProgressEntity>>

    /**
     * Null when no row matches all four keys.
     */
    @Query("SELECT * FROM progress WHERE type = :type AND titleId = :titleId AND season = :season AND episode = :episode")
    suspend fun get(type: String, titleId: String, season: Int, episode: Int): ProgressEntity?

    @Query("SELECT * FROM progress")
    suspend fun getAll(): List<ProgressEntity>

    // 历史页响应式全量
    @Query("SELECT * FROM progress")
    fun observeAll(): Flow<List<ProgressEntity>>

    /**
     * With REPLACE, any existing row that clashes on a key is deleted and this one is inserted in
     * its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ProgressEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<ProgressEntity>)

    @Query("DELETE FROM progress WHERE type = :type AND titleId = :titleId AND season = :season AND episode = :episode")
    suspend fun delete(type: String, titleId: String, season: Int, episode: Int)

    /**
     * Clears every season and episode of one title and leaves dismissed_continue untouched.
     */
    @Query("DELETE FROM progress WHERE type = :type AND titleId = :titleId")
    suspend fun deleteTitle(type: String, titleId: String)

    @Query("DELETE FROM progress")
    suspend fun deleteAll()

    // "已删除" 记录, 存于独立的 dismissed_continue 表
    @Query("SELECT * FROM dismissed_continue")
    fun observeDismissed(): Flow<List<DismissedEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDismissed(entity: DismissedEntity)

    @Query("DELETE FROM dismissed_continue")
    suspend fun deleteAllDismissed()
}
