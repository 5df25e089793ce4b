package com.lorverix.app.domain.plugins

/** A parsed plugin repository manifest. */
data class PluginRepoManifest(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val author: String?,
    /** Single-source definitions ([PluginInfo]). */
    val plugins: List<PluginInfo>,
)
