/*
 * Adapts a per-item key function to index lookup; bad indices throw.
 */
package com.lorverix.app.ui.library

internal class KeyOfIndex(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
