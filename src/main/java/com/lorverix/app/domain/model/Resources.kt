/*
 * Holds the string names of the catalog, meta, stream and subtitles resources.
 */
package com.lorverix.app.domain.model

object Resources {
    const val CATALOG = "catalog"
    const val META = "meta"
    const val STREAM = "stream"
    const val SUBTITLES = "subtitles"
}
