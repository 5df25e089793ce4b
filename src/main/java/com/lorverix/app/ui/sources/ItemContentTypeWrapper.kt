/*
 * Maps a list index to that item's content type through contentType.
 */
package com.lorverix.app.ui.sources

private class ItemContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
