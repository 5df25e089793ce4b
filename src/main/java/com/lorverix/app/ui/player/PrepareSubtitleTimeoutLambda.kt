/*
 * Bounds one subtitle download to 2500 ms; the blocking download runs on Dispatchers.IO, and a
 * timeout yields null.
 */
package com.lorverix.app.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File

/** withTimeoutOrNull wrapper around PrepareSubtitleDownloadLambda. Carries (subtitle, host, headers, dir, index). */
internal class PrepareSubtitleTimeoutLambda(
    private val subtitle: ExternalSubtitle,
    private val host: String?,
    private val headers: Map<String, String>,
    private val dir: File,
    private val index: Int,
) {
    suspend operator fun invoke(): Pair<Int, PlayerController.PreparedSub>? =
        withTimeoutOrNull(2500) {
            // The async job sits in a fresh scope, so a timeout cancels only the await, not the
            // running download.
            CoroutineScope(Dispatchers.IO).async { PrepareSubtitleDownloadLambda(subtitle, host, headers, dir, index).invoke() }.await()
        }
}
