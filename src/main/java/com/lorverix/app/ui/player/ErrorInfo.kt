/*
 * Holds one classified player error with display text, optional technical detail and optional
 * copy.
 */
package com.lorverix.app.ui.player

import com.lorverix.app.ui.player.logic.ErrorCopy
import com.lorverix.app.ui.player.logic.ErrorKind

data class ErrorInfo(
    val kind: ErrorKind,
    val title: String,
    val message: String,
    val technical: String?,
    val copy: ErrorCopy? = null,
)
