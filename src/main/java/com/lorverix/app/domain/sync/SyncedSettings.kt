/*
 * Holds the preferences synced across devices, with DEFAULT as the starting values.
 */
package com.lorverix.app.domain.sync

/** 跨设备同步的偏好设置。 */
data class SyncedSettings(
    val homeOrder: List<String>,
    val hiddenCatalogs: Map<String, Boolean>,
    val hero: Boolean,
    val accent: String,
    val fontScale: String,
) {
    companion object {
        /**
         * Used when no synced settings exist yet: every catalog is shown and the hero is on.
         */
        val DEFAULT = SyncedSettings(
            homeOrder = emptyList(),
            hiddenCatalogs = emptyMap(),
            hero = true,
            accent = "vermilion",
            fontScale = "m",
        )
    }
}
