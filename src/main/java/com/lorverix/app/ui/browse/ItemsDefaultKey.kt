package com.lorverix.app.ui.browse

// Default per-item selector for items(): every item maps to null.
object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Nothing? as the return type means no key is ever produced.
     */
    override fun invoke(item: Any?): Nothing? = null
}
