/*
 * A shared content-type function that ignores its argument and always returns null.
 */
package com.lorverix.app.ui.details

private object StreamsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
