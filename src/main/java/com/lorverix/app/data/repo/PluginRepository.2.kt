package com.lorverix.app.data.repo

import com.lorverix.app.data.db.PluginEntity
import com.lorverix.app.domain.plugins.PluginInfo

/**
 * Lists are stored one entry per line. Reading drops blank lines, so an empty list reads back
 * empty and blank entries are lost.
 */
private fun PluginEntity.toPlugin() = InstalledPlugin(
    repoId = repoId,
    info = PluginInfo(
        id = pluginId,
        name = name,
        version = version,
        description = description,
        scriptUrl = scriptUrl,
        types = types.lines().filter { it.isNotBlank() },
        permissions = permissions.lines().filter { it.isNotBlank() },
    ),
    enabled = enabled,
)

/**
 * An entry that contains a newline reads back as several entries.
 */
private fun PluginInfo.toEntity(repoId: Long, enabled: Boolean) = PluginEntity(
    repoId = repoId,
    pluginId = id,
    name = name,
    version = version,
    description = description,
    scriptUrl = scriptUrl,
    types = types.joinToString("\n"),
    permissions = permissions.joinToString("\n"),
    enabled = enabled,
)
