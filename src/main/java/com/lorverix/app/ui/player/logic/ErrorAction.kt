package com.lorverix.app.ui.player.logic

/** What the primary button on the error panel should do. */
enum class ErrorAction {
    /** Attempt the same stream again. Worth offering only when a retry can
     *  plausibly succeed — that is, the failure was the network, not the
     *  stream itself. */
    RETRY,

    /** Leave this stream and choose another. */
    TRY_ANOTHER,
}
