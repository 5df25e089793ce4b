package com.lorverix.app.ui.browse

/** Default `contentType` of the LazyRow `items(…)`: every item gets a null content type. */
object BrowseScreenFilters38NullKey : (Any?) -> Any? {
  /**
   * Ignores its argument, so every item shares one null content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
