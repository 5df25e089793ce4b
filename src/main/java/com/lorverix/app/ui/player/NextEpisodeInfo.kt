/*
 * Holds an episode id and title, encodable and decodable with kotlinx.serialization.
 */
package com.lorverix.app.ui.player

import kotlinx.serialization.Serializable

@Serializable
data class NextEpisodeInfo(val episodeId: String, val title: String)
