/*
 * Reads and changes plugin repositories and their installed plugins. Repos are listed by ascending
 * id, and plugins by name ignoring case. Both lists come back as flows that re-emit when their
 * table changes, while the other methods run once as suspend calls. Each plugin row belongs to a
 * repo row through the foreign key, so deleting a repo removes its plugins, while disableAll keeps
 * them and only clears enabled.
 */
package com.lorverix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PluginDao {
    @Query("SELECT * FROM plugin_repos ORDER BY id ASC") fun observeRepos(): Flow<List<PluginRepoEntity>>
    @Query("SELECT * FROM plugin_repos WHERE id = :id") suspend fun getRepo(id: Long): PluginRepoEntity?
    @Query("SELECT * FROM plugin_repos WHERE manifestUrl = :url LIMIT 1") suspend fun getRepoByUrl(url: String): PluginRepoEntity?
    @Insert suspend fun insertRepo(e: PluginRepoEntity): Long
    /**
     * Matches the row by its id primary key. insertRepo just above has no conflict strategy, so a
     * manifestUrl that already exists makes it throw on the unique index.
     */
    @Update suspend fun updateRepo(e: PluginRepoEntity)
    /** 删仓联动：外键 ON DELETE CASCADE 清其 plugins。 */
    @Query("DELETE FROM plugin_repos WHERE id = :id") suspend fun deleteRepo(id: Long)
    /**
     * Passing null for at clears consent for that repo.
     */
    @Query("UPDATE plugin_repos SET consentedAt = :at WHERE id = :id") suspend fun setConsent(id: Long, at: Long?)
    @Query("UPDATE plugin_repos SET lastError = :error WHERE id = :id") suspend fun setRepoError(id: Long, error: String?)

    @Query("SELECT * FROM plugins ORDER BY name COLLATE NOCASE ASC") fun observePlugins(): Flow<List<PluginEntity>>
    @Query("SELECT * FROM plugins WHERE repoId = :repoId") suspend fun getPlugins(repoId: Long): List<PluginEntity>
    /**
     * REPLACE on (repoId, pluginId) overwrites an existing plugin row completely, including
     * enabled, with the values of the new entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertPlugin(e: PluginEntity)
    @Query("UPDATE plugins SET enabled = :enabled WHERE repoId = :repoId AND pluginId = :pluginId")
    suspend fun setPluginEnabled(repoId: Long, pluginId: String, enabled: Boolean)
    /** 停用该仓全部插件。 */
    @Query("UPDATE plugins SET enabled = 0 WHERE repoId = :repoId") suspend fun disableAll(repoId: Long)
    /**
     * Removes one plugin, leaving its repo and the repo's other plugins in place.
     */
    @Query("DELETE FROM plugins WHERE repoId = :repoId AND pluginId = :pluginId")
    suspend fun deletePlugin(repoId: Long, pluginId: String)
}
