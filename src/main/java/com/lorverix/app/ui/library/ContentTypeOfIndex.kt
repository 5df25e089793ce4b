/*
 * Adapts a per-item content-type function to index lookup; out-of-range indices throw.
 */
package com.lorverix.app.ui.library

internal class ContentTypeOfIndex(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
