/*
 * Maps a list index to a content type by applying contentType to items[index]; an out-of-range
 * index throws.
 */
package com.lorverix.app.ui.home

import com.lorverix.app.data.repo.HomeRow

class ItemContentTypeAt(
    val contentType: (Any) -> Any?,
    val items: List<HomeRow>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
