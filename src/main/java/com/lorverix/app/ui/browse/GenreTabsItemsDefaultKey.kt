/*
 * Key lookup that returns null for every item, whatever it is.
 */
package com.lorverix.app.ui.browse

object GenreTabsItemsDefaultKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
