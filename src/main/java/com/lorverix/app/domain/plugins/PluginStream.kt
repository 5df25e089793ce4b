package com.lorverix.app.domain.plugins

/** A stream emitted by a plugin run. */
data class PluginStream(
    /** Display name. */
    val name: String,
    val title: String?,
    val url: String,
    val quality: String?,
    val headers: Map<String, String> = emptyMap(),
)
