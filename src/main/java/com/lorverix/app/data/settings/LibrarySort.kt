/*
 * Sort orders offered for the library.
 */
package com.lorverix.app.data.settings

enum class LibrarySort { RecentlyAdded, TitleAZ, Year, LastWatched, UnwatchedFirst }
