/*
 * Each setter commits through apply, so writes reach disk asynchronously. Assigning null removes
 * the key instead of storing null.
 */
package com.lorverix.app.data.account

import android.content.SharedPreferences

/** SharedPreferences-backed session store (sid, username and per-kind base sets). */
class PrefsSessionStore(private val prefs: SharedPreferences) : SessionStore {
    override var sid: String?
        get() = prefs.getString("sid", null)
        set(v) { prefs.edit().also { e -> if (v == null) e.remove("sid") else e.putString("sid", v) }.apply() }

    override var username: String?
        get() = prefs.getString("username", null)
        set(v) { prefs.edit().also { e -> if (v == null) e.remove("username") else e.putString("username", v) }.apply() }

    /**
     * Copies the set, because the instance returned by getStringSet must not be modified. A
     * missing key gives an empty set.
     */
    override fun base(kind: String): Set<String> = prefs.getStringSet("base_$kind", emptySet())?.toSet() ?: emptySet()
    override fun setBase(kind: String, values: Set<String>) {
        prefs.edit().putStringSet("base_$kind", values).apply()
    }
    override fun clear() {
        // Wipes every key in these preferences, including any that this store did not write.
        prefs.edit().clear().apply()
    }
}
