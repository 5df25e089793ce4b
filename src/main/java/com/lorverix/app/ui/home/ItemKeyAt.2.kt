package com.lorverix.app.ui.home

import com.lorverix.app.data.repo.HomeRow

/**
 * Maps an index to its row's key; out-of-range indexes throw.
 */
class ItemKeyAt(val key: (Any) -> Any, val items: List<HomeRow>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
