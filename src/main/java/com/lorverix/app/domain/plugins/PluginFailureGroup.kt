package com.lorverix.app.domain.plugins

/**
 * One collapsed failure: a headline, the underlying message, and the names
 * of the plugins that failed this way.
 */
data class PluginFailureGroup(
    val headline: String,
    val message: String,
    val names: List<String>,
)
