package com.lorverix.app.ui.details

/** Maps an item index to the [key] of the item at that index. */
private class StreamsItemsKey(
    private val key: (StreamRow) -> Any,
    private val items: List<StreamRow>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
