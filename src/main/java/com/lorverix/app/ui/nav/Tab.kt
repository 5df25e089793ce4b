/*
 * Each tab pairs the route that Navigator.goTab pops to or navigates with a display label.
 */
package com.lorverix.app.ui.nav

enum class Tab(val route: String, val label: String) {
    Today("today", "Today"),
    Movies("movies", "Movies"),
    Series("series", "Series"),
    Shelf("shelf", "Shelf"),
    You("you", "You"),
}
