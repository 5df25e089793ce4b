/*
 * Pairs the settings a sync round settled on with its still-dirty keys.
 */
package com.lorverix.app.domain.sync

data class RoundOutcome(val settings: SyncedSettings, val dirty: Set<String>)
