/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package com.lorverix.app.ui.search

private class TypeChipsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
