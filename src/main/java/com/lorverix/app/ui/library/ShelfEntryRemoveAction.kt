/*
 * Binds one entry to the remove-with-undo callback as a no-argument click handler.
 */
package com.lorverix.app.ui.library

import com.lorverix.app.domain.model.LibraryItem

internal class ShelfEntryRemoveAction(private val remove: (LibraryItem) -> Unit, private val entry: ShelfEntry) :
    () -> Unit {
    override fun invoke() {
        remove(entry.item)
    }
}
