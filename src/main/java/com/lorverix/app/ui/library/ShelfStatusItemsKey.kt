/*
 * Turns a per-status key function into an index-based one that reads items[index].
 */
package com.lorverix.app.ui.library

import com.lorverix.app.domain.ShelfStatus

internal class ShelfStatusItemsKey(
  private val key: (ShelfStatus) -> Any,
  private val items: List<ShelfStatus>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
