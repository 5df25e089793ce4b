package com.lorverix.app.ui.player.logic

/** What went wrong, in the terms the viewer can act on. */
enum class ErrorKind {
    /** Could not get through: timeouts, refusals, dropped connections. */
    NETWORK,

    /** The server refused the link or could not find it. Retrying the
     *  same URL will not help; the stream has to be refetched. */
    LINK_EXPIRED,

    /** The data arrived but the device cannot decode it. Distinct from a bad
     *  link: picking another stream of the same title fixes this, retrying
     *  does not. */
    UNSUPPORTED,

    /** Live window rewound away underneath us. */
    BEHIND_LIVE_WINDOW,

    /** Not readable as the format it claims to be. */
    MALFORMED,

    /** Anything we do not have a mapping for. */
    OTHER,
}
