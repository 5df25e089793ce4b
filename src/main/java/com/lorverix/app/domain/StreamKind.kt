package com.lorverix.app.domain

/** How a stream will be played. */
enum class StreamKind {
    /** A direct video URL. */
    Direct,

    /** Not a plain URL -- watchable only in another app. */
    External,

    /** A YouTube video. */
    YouTube,

    /** A torrent. */
    Torrent,

    /** Nothing usable to open. */
    Unsupported,
}
