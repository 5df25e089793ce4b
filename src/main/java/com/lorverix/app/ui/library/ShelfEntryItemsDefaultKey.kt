package com.lorverix.app.ui.library

/**
 * items 的默认 contentType：对任意条目都返回 null。
 */
internal object ShelfEntryItemsDefaultKey : (Any?) -> Any? {
  /**
   * Every item reports the same null content type, whatever it holds.
   */
  override fun invoke(item: Any?): Any? = null
}
