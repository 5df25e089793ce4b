/*
 * Stores and retrieves a TrackChoice by string key; get may return null.
 */
package com.lorverix.app.ui.player

import com.lorverix.app.ui.player.logic.TrackChoice

interface TrackMemoryStore {
    fun get(key: String): TrackChoice?
    fun put(key: String, choice: TrackChoice)
}
