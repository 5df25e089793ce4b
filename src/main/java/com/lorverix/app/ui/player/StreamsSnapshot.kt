/*
 * Groups stream choices with a loading flag and failed-source count.
 */
package com.lorverix.app.ui.player

data class StreamsSnapshot(
    val choices: List<StreamChoice>,
    val loading: Boolean,
    val failedSources: Int,
)
