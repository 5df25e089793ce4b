/*
 * Turns a per-item key lambda into a key lookup by list index.
 */
package com.lorverix.app.ui.search

private class TrailingChipsKey(
    val key: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
