/*
 * Holds one plugin repository's manifest details, fetch and error state and its plugins, with
 * consent derived from the stored timestamp.
 */
package com.lorverix.app.data.repo

/**
 * 插件仓库。
 *
 * [consentedAt] 非空即视为用户已授权（见 [consented]）；[plugins] 为该仓库下的插件条目。
 */
data class PluginRepo(
    val id: Long,
    val manifestUrl: String,
    val name: String,
    val version: String,
    val description: String,
    val author: String?,
    val fetchedAt: Long,
    val consentedAt: Long?,
    val lastError: String?,
    val plugins: List<InstalledPlugin>,
) {
    /**
     * True once any consent time is recorded, even zero.
     */
    val consented: Boolean get() = consentedAt != null
}
