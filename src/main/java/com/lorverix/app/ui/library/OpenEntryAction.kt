/*
 * Binds one entry to an open callback as a no-argument click handler.
 */
package com.lorverix.app.ui.library

internal class OpenEntryAction(private val open: (ShelfEntry) -> Unit, private val entry: ShelfEntry) :
    () -> Unit {
    override fun invoke() {
        open(entry)
    }
}
