package com.lorverix.app.domain

/** What a continue-watching card represents. */
enum class ContinueKind {
    /** Mid-playback, not yet watched — resume this exact video. */
    InProgress,
    /** Watched episodes finished; play the next released episode. */
    UpNext,
}
