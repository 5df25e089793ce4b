/*
 * Stores one installed plugin, identified by its repo's row id together with pluginId. types and
 * permissions are each kept as a single text value.
 */
package com.lorverix.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey

/** 已装插件。复合主键 (repoId, pluginId)，FK→repoId ON DELETE CASCADE。 */
@Entity(
    tableName = "plugins",
    primaryKeys = ["repoId", "pluginId"],
    foreignKeys = [ForeignKey(PluginRepoEntity::class, ["id"], ["repoId"], onDelete = ForeignKey.CASCADE)],
)
/**
 * enabled is stored as INTEGER 0 or 1, which is why disableAll can write enabled = 0.
 */
data class PluginEntity(
    val repoId: Long,
    val pluginId: String,
    val name: String,
    val version: String,
    val description: String,
    val scriptUrl: String,
    val types: String,
    val permissions: String,
    val enabled: Boolean,
)
