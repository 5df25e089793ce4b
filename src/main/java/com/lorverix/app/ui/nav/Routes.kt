package com.lorverix.app.ui.nav

import android.net.Uri

object Routes {
    const val SOURCE = "source/{id}"
    const val DETAILS = "details/{type}/{id}?play={play}"
    /** `genre`, when set, is passed along as a query parameter of the catalog route. */
    const val BROWSE = "browse/{key}?genre={genre}"

    fun source(id: Long) = "source/$id"
    fun browse(catalogKey: String, genre: String? = null): String {
        // A null genre leaves out the query entirely; encoding keeps '&' or '/' from splitting the
        // route.
        val q = if (genre == null) "" else "?genre=${Uri.encode(genre)}"
        return "browse/${Uri.encode(catalogKey)}$q"
    }
    /**
     * Encoding keeps an id like "a/b" as one segment, "a%2Fb"; a null play adds no query.
     */
    fun details(type: String, id: String, play: String? = null): String
        = "details/${Uri.encode(type)}/${Uri.encode(id)}" + if (play == null) "" else "?play=${Uri.encode(play)}"

    /** Sentinel `play` value requesting the primary option. */
    const val PLAY_PRIMARY = "primary"
}
