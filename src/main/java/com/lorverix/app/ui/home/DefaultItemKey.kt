package com.lorverix.app.ui.home

/** Default `contentType` for list items: no content type for any item. */
object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item reports null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
