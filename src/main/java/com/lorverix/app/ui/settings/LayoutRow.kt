/*
 * Holds one layout row's key, title, source and hidden flag.
 */
package com.lorverix.app.ui.settings

data class LayoutRow(
    val key: String,
    val title: String,
    val source: String,
    val hidden: Boolean,
)
