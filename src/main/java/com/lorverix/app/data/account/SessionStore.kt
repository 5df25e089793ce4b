/*
 * Abstracts session storage: session id, username, and base string sets keyed by kind.
 */
package com.lorverix.app.data.account

interface SessionStore {
    var sid: String?
    var username: String?
    fun base(kind: String): Set<String>
    fun setBase(kind: String, values: Set<String>)
    fun clear()
}
