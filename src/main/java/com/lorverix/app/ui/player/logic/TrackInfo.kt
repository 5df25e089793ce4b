package com.lorverix.app.ui.player.logic

/**
 * One selectable track exposed to the user.
 *
 * `key` identifies the track in the label maps. `rawLabel`/`language`
 * may be null.
 */
data class TrackInfo(
    val key: String,
    val kind: TrackKind,
    val language: String? = null,
    val rawLabel: String? = null,
    val channelCount: Int = 0,
    val codec: String? = null,
    val isDefault: Boolean = false,
    val isForced: Boolean = false,
    val isSdh: Boolean = false,
    val isExternal: Boolean = false,
    val sourceName: String? = null,
    val sourceOrder: Int = 0,
    val hashMatched: Boolean = false,
)
