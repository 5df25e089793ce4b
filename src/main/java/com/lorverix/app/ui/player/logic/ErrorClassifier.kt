/*
 * Turns a playback failure into an ErrorKind, then into text for the viewer and a suggested
 * button. classify checks the HTTP status first and returns at once when it is one of the statuses
 * it lists; otherwise it falls back to the player's numeric error code. title and message give
 * short text for each kind, and copy builds the full ErrorCopy with its primary ErrorAction. copy
 * also takes the optional HTTP status, which it uses only to reword link failures. The object
 * holds no state, so its functions can be called in any order.
 */
package com.lorverix.app.ui.player.logic

/**
 * Turns Media3's numeric playback errors into something the viewer can act on.
 */
object ErrorClassifier {

    /**
     * Maps a playback error code, and the HTTP status where there is one, to
     * an [ErrorKind]. The HTTP status takes precedence.
     */
    fun classify(errorCode: Int, httpStatus: Int?): ErrorKind {
        // A refused or missing request is the stream's fault, not the
        // device's, and not something a retry will fix.
        if (httpStatus != null) {
            // A status that is not listed here, such as 400 or 302, falls through to the
            // error-code mapping below instead of deciding the result.
            when (httpStatus) {
                401, 403, 404, 410 -> return ErrorKind.LINK_EXPIRED
                // 408 and 429 are 4xx answers, but they mean a timeout or rate limiting, so they
                // count as network trouble and RETRY is offered.
                408, 429 -> return ErrorKind.NETWORK
                in 500..599 -> return ErrorKind.NETWORK
            }
        }
        // This point is reached only without a listed status. For example, code 2004 with status
        // 400 skips the HTTP step, then matches the 400..499 test and gives LINK_EXPIRED. With no
        // status, or with 302, the same code gives NETWORK.
        return when (errorCode) {
            1002 -> ErrorKind.BEHIND_LIVE_WINDOW

            // A 4xx answer means the link, anything else the connection.
            2004 -> if (httpStatus != null && httpStatus in 400..499) ErrorKind.LINK_EXPIRED
                    else ErrorKind.NETWORK
            1003, 2000, 2001, 2002, 2008 -> ErrorKind.NETWORK

            3001, 3002 -> ErrorKind.MALFORMED

            3003, 3004 -> ErrorKind.UNSUPPORTED
            4001, 4002, 4003, 4004, 4005 -> ErrorKind.UNSUPPORTED

            // This code maps to LINK_EXPIRED whatever the status, because any listed status has
            // already returned above.
            2005 -> ErrorKind.LINK_EXPIRED

            else -> ErrorKind.OTHER
        }
    }

    /** Short overlay title. */
    fun title(kind: ErrorKind): String = when (kind) {
        ErrorKind.NETWORK -> "Connection problem"
        ErrorKind.LINK_EXPIRED -> "This stream link isn't working"
        ErrorKind.UNSUPPORTED -> "Can't play this format"
        ErrorKind.MALFORMED -> "This file looks damaged"
        // BEHIND_LIVE_WINDOW has no wording of its own and shares the generic text with OTHER.
        ErrorKind.BEHIND_LIVE_WINDOW, ErrorKind.OTHER -> "Playback failed"
    }

    /** One plain sentence, no exception text. */
    fun message(kind: ErrorKind): String = when (kind) {
        ErrorKind.NETWORK ->
            "We kept trying to reconnect but the connection did not recover. " +
                "Check your network and try again."

        ErrorKind.LINK_EXPIRED ->
            "The link may have expired or the server refused it. Try another " +
                "stream, or reload the streams for this title."

        ErrorKind.UNSUPPORTED ->
            "This device can't decode this video or audio format. Try another " +
                "stream, or open it in an external player."

        ErrorKind.MALFORMED ->
            "The stream could not be read. Try another stream."

        ErrorKind.BEHIND_LIVE_WINDOW, ErrorKind.OTHER ->
            "Something went wrong while playing. Retry, or try another stream."
    }

    /**
     * Full copy for the expanded panel: what was attempted, what that means,
     * and what to try next. [httpStatus] sharpens the message where we have
     * it — a 403 means something different from a 404.
     */
    fun copy(kind: ErrorKind, httpStatus: Int? = null): ErrorCopy = when (kind) {
        // Only LINK_EXPIRED looks at httpStatus. Any other status, null included, gets the generic
        // wording in the else branch.
        ErrorKind.LINK_EXPIRED -> when (httpStatus) {
            403 -> ErrorCopy(
                title = "The source refused this link",
                what = "This stream did not start.",
                why = "The server answered \"403 forbidden\". Links from some sources only work " +
                    "for a short time or only from the app that asked.",
                next = "Try another stream, or reload the stream list for a fresh link.",
                primary = ErrorAction.TRY_ANOTHER,
            )
            // The status is put into the text, so the panel says 404 or 410 as received.
            404, 410 -> ErrorCopy(
                title = "This stream is gone",
                what = "The file could not be found.",
                why = "The server answered \"$httpStatus\": the link has expired or the file " +
                    "was removed.",
                next = "Try another stream, or reload the stream list for a fresh link.",
                primary = ErrorAction.TRY_ANOTHER,
            )
            401 -> ErrorCopy(
                title = "This stream needs a sign-in",
                what = "The source asked for credentials it did not get.",
                why = "The server answered \"401 unauthorised\". Some sources need to be " +
                    "configured on their own page first.",
                next = "Open the source in Sources to configure it, or try another stream.",
                primary = ErrorAction.TRY_ANOTHER,
            )
            else -> ErrorCopy(
                title = "This stream link isn't working",
                what = "The stream did not start.",
                why = "The link may have expired, or the server refused it.",
                next = "Try another stream, or reload the stream list for a fresh link.",
                primary = ErrorAction.TRY_ANOTHER,
            )
        }

        // NETWORK is the only specific kind whose primary action is RETRY. Every LINK_EXPIRED,
        // UNSUPPORTED and MALFORMED copy uses TRY_ANOTHER.
        ErrorKind.NETWORK -> ErrorCopy(
            title = "Connection problem",
            what = "Playback stopped after several automatic retries.",
            why = "Your connection dropped, or the server was too slow to answer.",
            next = "Check your connection and retry, or try another stream.",
            primary = ErrorAction.RETRY,
        )

        ErrorKind.UNSUPPORTED -> ErrorCopy(
            title = "Can't play this format",
            what = "This device cannot decode the video or audio.",
            why = "The stream uses a codec or container this phone does not support, " +
                "for example HEVC, AV1 or Dolby Vision.",
            next = "Try a stream marked H.264 or a lower resolution, or open it in " +
                "an external player.",
            primary = ErrorAction.TRY_ANOTHER,
        )

        ErrorKind.MALFORMED -> ErrorCopy(
            title = "This file looks damaged",
            what = "The stream could not be read.",
            why = "The file is incomplete or not a valid video.",
            next = "Try another stream.",
            primary = ErrorAction.TRY_ANOTHER,
        )

        // Both generic kinds offer RETRY, since nothing shows the stream itself is at fault.
        ErrorKind.BEHIND_LIVE_WINDOW, ErrorKind.OTHER -> ErrorCopy(
            title = "Playback failed",
            what = "Something went wrong while playing.",
            why = "The player reported an error it could not recover from.",
            next = "Retry, or try another stream.",
            primary = ErrorAction.RETRY,
        )
    }
}
