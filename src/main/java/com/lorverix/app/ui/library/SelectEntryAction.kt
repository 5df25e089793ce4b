/*
 * Adds the entry's key to the shared selected-key set; re-adding an existing key changes nothing.
 */
package com.lorverix.app.ui.library

import androidx.compose.runtime.MutableState

internal class SelectEntryAction(
    private val entry: ShelfEntry,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = selected.value + keyOf(entry)
    }
}
