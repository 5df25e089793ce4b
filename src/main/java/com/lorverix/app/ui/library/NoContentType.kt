/*
 * Returns null for any item, including null, without reading it.
 */
package com.lorverix.app.ui.library

// Default content type for lazy list items: none.
internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
