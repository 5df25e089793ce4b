/*
 * Bundles a server snapshot: lists of sources, library items and progress, the server's time, and
 * a settings JSON object that defaults to empty.
 */
package com.lorverix.app.data.account

import com.lorverix.app.domain.sync.RemoteLibraryItem
import com.lorverix.app.domain.sync.RemoteProgress
import com.lorverix.app.domain.sync.RemoteSource
import kotlinx.serialization.json.JsonObject

data class RemoteState(
    val sources: List<RemoteSource>,
    val library: List<RemoteLibraryItem>,
    val progress: List<RemoteProgress>,
    val serverTime: Long,
    val settings: JsonObject = JsonObject(emptyMap()),
)
