/*
 * Maps a list index to its item's key through key.
 */
package com.lorverix.app.ui.home

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
