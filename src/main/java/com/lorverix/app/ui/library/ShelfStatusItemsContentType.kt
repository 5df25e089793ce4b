/*
 * Maps an index in the status list to the content type its status yields.
 */
package com.lorverix.app.ui.library

import com.lorverix.app.domain.ShelfStatus

internal class ShelfStatusItemsContentType(
  private val contentType: (ShelfStatus) -> Any?,
  private val items: List<ShelfStatus>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
