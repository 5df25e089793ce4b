/*
 * Pairs an optional episode state with the PlayKind chosen for it.
 */
package com.lorverix.app.domain

data class PlayTarget(
    val episode: EpisodeState?,
    val kind: PlayKind,
)
