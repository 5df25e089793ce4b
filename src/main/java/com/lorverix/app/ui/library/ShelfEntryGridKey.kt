/*
 * Turns a per-entry key function into an index-based one for the grid.
 */
package com.lorverix.app.ui.library

internal class ShelfEntryGridKey(
  private val key: (ShelfEntry) -> Any,
  private val items: List<ShelfEntry>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
