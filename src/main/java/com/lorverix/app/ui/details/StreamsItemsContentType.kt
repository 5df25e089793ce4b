package com.lorverix.app.ui.details

/**
 * Maps an item index to the content type of that item; an out-of-range index throws.
 */
private class StreamsItemsContentType(
    private val contentType: (StreamRow) -> Any?,
    private val items: List<StreamRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
