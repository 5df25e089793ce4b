package com.lorverix.app.ui.sources

/** Default content type for list items: none. */
private object NullItemLambda : (Any?) -> Any? { override fun invoke(item: Any?) = null }
