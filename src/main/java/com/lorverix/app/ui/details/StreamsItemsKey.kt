package com.lorverix.app.ui.details

import com.lorverix.app.data.repo.StreamItem

/** Maps an item index to the [key] of the item at that index. */
private class StreamsItemsKey(
    private val key: (StreamItem) -> Any,
    private val items: List<StreamItem>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
