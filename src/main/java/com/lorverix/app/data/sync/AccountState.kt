/*
 * signedIn is true whenever a username is present.
 */
package com.lorverix.app.data.sync

data class AccountState(
    val username: String?,
    val status: SyncStatus = SyncStatus.Idle,
    val pending: Boolean = false,
) {
    val signedIn: Boolean get() = username != null
}
