/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.lorverix.app.ui.browse

class ItemsKeySelector(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
