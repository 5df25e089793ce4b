/*
 * Returns null as the key for every item it is given.
 */
package com.lorverix.app.ui.browse

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
