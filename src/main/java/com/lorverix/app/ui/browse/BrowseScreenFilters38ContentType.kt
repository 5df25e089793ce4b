package com.lorverix.app.ui.browse

/** LazyRow `items(contentType = …)` provider: maps an item index to the content type of that item. */
class BrowseScreenFilters38ContentType(private val contentType: (String) -> Any, private val items: List<String>) :
    (Int) -> Any {
  /**
   * Throws on an index outside items; the type comes from the item itself.
   */
  override fun invoke(index: Int): Any = contentType(items[index])
}
