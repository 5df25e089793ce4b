/*
 * Maps a list index to its item's content type through contentType.
 */
package com.lorverix.app.ui.home

@Suppress("FunctionNaming")
class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
