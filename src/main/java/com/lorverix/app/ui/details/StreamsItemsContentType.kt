/*
 * Turns a per-item content-type function into an index-based lookup over a fixed item list.
 */
package com.lorverix.app.ui.details

import com.lorverix.app.data.repo.StreamItem

private class StreamsItemsContentType(
    private val contentType: (StreamItem) -> Any?,
    private val items: List<StreamItem>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
