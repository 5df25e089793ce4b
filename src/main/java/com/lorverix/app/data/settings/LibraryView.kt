/*
 * Layouts for the library: grid or list.
 */
package com.lorverix.app.data.settings

enum class LibraryView { Grid, List }
