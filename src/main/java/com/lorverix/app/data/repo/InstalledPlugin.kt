package com.lorverix.app.data.repo

import com.lorverix.app.domain.plugins.PluginInfo

/** An installed plugin with the repo it came from and whether it is enabled. */
data class InstalledPlugin(val repoId: Long, val info: PluginInfo, val enabled: Boolean)
