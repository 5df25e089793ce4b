package com.lorverix.app.ui.browse

/** LazyRow `items(key = …)` provider: maps an item index to the key of that item. */
class BrowseScreenFilters38Key(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
  /**
   * Throws on an index outside items; keys come from the item, not its position.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
