/*
 * Keeps a newest-first list of search strings: upsert replaces any row with the same text, observe
 * emits the newest limit rows on each table change, and trim deletes the rest.
 */
package com.lorverix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentSearchDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: RecentSearchEntity)

    @Query("SELECT * FROM recent_searches ORDER BY searchedAt DESC LIMIT :limit")
    fun observe(limit: Int): Flow<List<RecentSearchEntity>>

    @Query("DELETE FROM recent_searches WHERE text = :text")
    suspend fun delete(text: String)

    @Query("DELETE FROM recent_searches")
    suspend fun deleteAll()

    /**
     * With keep 0 the subquery returns nothing, so every row is deleted.
     */
    @Query(
        "DELETE FROM recent_searches WHERE text NOT IN " +
            "(SELECT text FROM recent_searches ORDER BY searchedAt DESC LIMIT :keep)",
    )
    suspend fun trim(keep: Int)
}
