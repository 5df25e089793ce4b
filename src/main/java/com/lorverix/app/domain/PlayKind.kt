/*
 * Declares the four play kinds that a PlayTarget pairs with an episode.
 */
package com.lorverix.app.domain

enum class PlayKind {
    Resume,

    Next,

    Start,

    WatchAgain,
}
