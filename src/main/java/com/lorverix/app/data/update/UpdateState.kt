/*
 * Models the update flow as one sealed set of states; the later stages carry the manifest they
 * concern.
 */
package com.lorverix.app.data.update

import java.io.File

/** 更新流程的状态。 */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val manifest: UpdateManifest, val prompt: Boolean) : UpdateState
    data class Downloading(val manifest: UpdateManifest, val progress: Float) : UpdateState
    /**
     * Ready pairs the manifest with the file that was downloaded for it.
     */
    data class Ready(val manifest: UpdateManifest, val file: File) : UpdateState
    data class Failed(val message: String) : UpdateState
}
