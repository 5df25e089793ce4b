/*
 * Seven-field plugin record with value equality, passed to PluginRunner.run with each request.
 */
package com.lorverix.app.domain.plugins

data class PluginInfo(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val scriptUrl: String,
    val types: List<String>,
    val permissions: List<String>,
)
