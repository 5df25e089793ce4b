/*
 * Maps a tab index to the content type of its genre.
 */
package com.lorverix.app.ui.browse

class GenreTabsItemContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<String>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
