/*
 * Sync progress: idle, syncing, done with a time, or failed with a message.
 */
package com.lorverix.app.data.sync

sealed interface SyncStatus {
    data object Idle : SyncStatus
    data object Syncing : SyncStatus
    data class Done(val at: Long) : SyncStatus
    data class Failed(val message: String) : SyncStatus
}
