/*
 * Keeps track choices in SharedPreferences, each stamped with its write time, and put drops the
 * oldest-stamped entries to cap the count; any exception is swallowed.
 */
package com.lorverix.app.data.settings

import android.content.SharedPreferences
import com.lorverix.app.ui.player.TrackMemoryStore
import com.lorverix.app.ui.player.logic.TrackChoice

/**
 * Preference-backed [TrackMemoryStore]: value = "addedAtMillis;encoded-choice"
 * so the oldest entries can be evicted once the stored count reaches [MAX].
 */
class TrackMemoryPrefs(
    private val prefs: SharedPreferences,
    private val now: () -> Long = System::currentTimeMillis,
) : TrackMemoryStore {
    /**
     * Strips the timestamp prefix; yields null when nothing is stored or reading or decoding
     * throws.
     */
    override fun get(key: String): TrackChoice? = runCatching {
        prefs.getString(key, null)?.substringAfter(';', "")?.let(TrackChoice::decode)
    }.getOrNull()

    override fun put(key: String, choice: TrackChoice) {
        runCatching {
            val editor = prefs.edit()
            editor.putString(key, "${now()};${choice.encode()}")
            // This snapshot does not include the pending put.
            val all = prefs.all
            // With 305 entries, 305 - 300 + 1 = 6 oldest are removed; unparseable stamps count as
            // 0 and go first.
            if (all.size >= MAX) {
                all.entries
                    .sortedBy { (it.value as? String)?.substringBefore(';')?.toLongOrNull() ?: 0L }
                    .take(all.size - MAX + 1)
                    .forEach { editor.remove(it.key) }
            }
            editor.apply()
        }
    }

    private companion object {
        const val MAX = 300
    }
}
