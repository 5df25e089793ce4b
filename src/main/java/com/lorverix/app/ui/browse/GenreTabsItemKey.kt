/*
 * Maps a tab index to the key of its genre.
 */
package com.lorverix.app.ui.browse

class GenreTabsItemKey(
  private val key: (Any) -> Any,
  private val items: List<String>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
