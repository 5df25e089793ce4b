/*
 * Maps a list index to its entry's content type by reading items[index].
 */
package com.lorverix.app.ui.library

internal class ShelfEntryItemsContentType(
  private val contentType: (ShelfEntry) -> Any?,
  private val items: List<ShelfEntry>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
