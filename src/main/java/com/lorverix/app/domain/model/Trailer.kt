package com.lorverix.app.domain.model

import kotlinx.serialization.Serializable

/** A meta's trailer: [source] is the video id on its host (YouTube), [type] e.g. "Trailer". */
@Serializable
data class Trailer(
    val source: String = "",
    val type: String = "",
)
