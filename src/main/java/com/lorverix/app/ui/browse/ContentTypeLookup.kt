/*
 * Maps a grid index to its item's content type through the supplied function.
 */
package com.lorverix.app.ui.browse

internal class ContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
