/*
 * Maps a list index to the key of that item.
 */
package com.lorverix.app.ui.sources

private class ItemKeyWrapper(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
