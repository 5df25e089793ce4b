/*
 * A key function that returns null for any item it receives.
 */
package com.lorverix.app.ui.browse

internal object NullFilterItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
