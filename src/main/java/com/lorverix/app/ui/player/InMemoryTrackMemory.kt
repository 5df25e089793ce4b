/*
 * Stores track choices per string key in memory, lost when this instance is discarded.
 */
package com.lorverix.app.ui.player

import com.lorverix.app.ui.player.logic.TrackChoice
import java.util.concurrent.ConcurrentHashMap

class InMemoryTrackMemory : TrackMemoryStore {
    /**
     * Concurrent map allows access from several threads.
     */
    private val map = ConcurrentHashMap<String, TrackChoice>()
    override fun get(key: String): TrackChoice? = map[key]
    override fun put(key: String, choice: TrackChoice) {
        // A repeated key overwrites the earlier choice.
        map[key] = choice
    }
}
