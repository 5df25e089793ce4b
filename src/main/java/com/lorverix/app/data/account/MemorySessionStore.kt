/*
 * Holds the session id, the username and the per-kind base sets in process memory only, so all of
 * them are lost when the process ends. clear resets all three.
 */
package com.lorverix.app.data.account

class MemorySessionStore : SessionStore {
    override var sid: String? = null
    override var username: String? = null
    private val bases = HashMap<String, Set<String>>()
    override fun base(kind: String): Set<String> = bases[kind] ?: emptySet()
    override fun setBase(kind: String, values: Set<String>) {
        bases[kind] = values
    }
    override fun clear() {
        sid = null
        username = null
        bases.clear()
    }
}
