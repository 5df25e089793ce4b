/*
 * Declares the library table's queries: two Flows that re-emit when the table changes, and suspend
 * calls that insert or replace, fetch one or all rows, and delete rows.
 */
package com.lorverix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LibraryDao {
    /** 追更列表（按添加时间倒序）。 */
    @Query("SELECT * FROM library ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<LibraryEntity>>

    /** 该标题是否已追更。 */
    @Query("SELECT EXISTS(SELECT 1 FROM library WHERE type = :type AND id = :id)")
    fun observeContains(type: String, id: String): Flow<Boolean>

    /**
     * REPLACE overwrites the row with the same (type, id), so one call serves both add and update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: LibraryEntity)

    @Query("SELECT * FROM library WHERE type = :type AND id = :id")
    suspend fun get(type: String, id: String): LibraryEntity?

    /** 全量 library。 */
    @Query("SELECT * FROM library")
    suspend fun getAll(): List<LibraryEntity>

    /**
     * Removes at most one row, matching the full primary key.
     */
    @Query("DELETE FROM library WHERE type = :type AND id = :id")
    suspend fun delete(type: String, id: String)

    /** 按 id 删除（不分 type）。 */
    @Query("DELETE FROM library WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Clears the whole table in one statement.
     */
    @Query("DELETE FROM library")
    suspend fun deleteAll()
}
