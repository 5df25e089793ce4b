package com.lorverix.app.data.remote

import android.util.Log

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException

import javax.net.ssl.SSLException

import kotlinx.serialization.SerializationException

/** Typed failure from the playback-source / manifest layer. [userMessage] is the
 * caller-ready sentence; [message] stays the raw technical detail for logs/diagnostics. */
class AddonFailure(
    val kind: AddonErrorKind,
    override val message: String,
    val httpCode: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {

    val userMessage: String
        get() = when (kind) {
            AddonErrorKind.InvalidUrl -> "That does not look like a valid link."
            AddonErrorKind.NotManifestUrl ->
                "The link should end with /manifest.json - copy the full manifest link from the source."
            AddonErrorKind.NoConnection -> "Can't reach the source. Check your connection."
            AddonErrorKind.Timeout -> "Can't reach the source: it took too long to respond."
            AddonErrorKind.Tls -> "A secure connection could not be established with this source."
            // A null httpCode shows as "HTTP ?".
            AddonErrorKind.HttpStatus ->
                "The source answered with an error (HTTP ${httpCode ?: "?"})."
            // The detail from fromUnexpected is already readable ("This link does not look
            // like an add-on manifest ...") - surface it directly.
            AddonErrorKind.NotJson ->
                if (message.startsWith("This link does not look")) message
                else "The source did not return valid data."
            AddonErrorKind.MissingIdentity -> "The manifest is missing an id or a name."
            AddonErrorKind.Incompatible -> "This source does not offer anything this app can use."
            AddonErrorKind.Empty -> "The source had nothing for this."
            AddonErrorKind.Unknown -> message
        }

    companion object {
        /** Classifies a network-layer IOException:
         *  - an SSLException without a reset-like signature -> Tls;
         *  - an interrupted I/O or a timeout message -> Timeout;
         *  - anything else (including reset-like SSL failures) -> NoConnection. */
        fun fromIo(e: IOException): AddonFailure {
            val msg = e.message.orEmpty()
            // A dropped connection often surfaces as an SSLException. Treating these as resets
            // reports NoConnection instead of a TLS fault.
            val isReset = msg.contains("reset", ignoreCase = true) ||
                    msg.contains("closed", ignoreCase = true) ||
                    msg.contains("unexpected end", ignoreCase = true) ||
                    msg.contains("broken pipe", ignoreCase = true) ||
                    msg.contains("eof", ignoreCase = true) ||
                    e is EOFException || e.cause is SocketException
            // This check runs before the timeout check, so a non-reset SSLException saying "timed
            // out" is classed as Tls.
            if (e is SSLException && !isReset) {
                return AddonFailure(AddonErrorKind.Tls, e.message ?: "TLS error", cause = e)
            }
            // SocketTimeoutException is an InterruptedIOException, so it lands here.
            if (e is InterruptedIOException ||
                msg.contains("timeout", ignoreCase = true) ||
                msg.contains("timed out", ignoreCase = true)
            ) {
                return AddonFailure(AddonErrorKind.Timeout, "Timed out", cause = e)
            }
            return AddonFailure(AddonErrorKind.NoConnection, e.message ?: "Network error", cause = e)
        }

        /** Last-resort classification for a non-IO surprise at the add/import boundary
         * (e.g. a manifest parse error). Logs the throwable and passes an already-classified
         * [AddonFailure] through unchanged. */
        fun fromUnexpected(e: Throwable): AddonFailure {
            // A failure while logging must not stop the classification.
            runCatching { Log.w("Lorverix", "Unexpected addon error", e) }
            // Anonymous classes have a blank simple name; fall back to the full name.
            val simple = e.javaClass.simpleName.ifBlank { e.javaClass.name }
            // An AddonFailure passed in is still logged before it is returned unchanged.
            if (e is AddonFailure) return e
            // The detail is capped at 120 characters to keep the sentence short.
            if (e is SerializationException || e is IllegalArgumentException) {
                return AddonFailure(
                    AddonErrorKind.NotJson,
                    "This link does not look like an add-on manifest " +
                        "($simple: ${e.message?.take(120) ?: "no details"})",
                    cause = e,
                )
            }
            return AddonFailure(
                AddonErrorKind.Unknown,
                "Could not read this link ($simple${e.message?.take(120)?.let { ": $it" } ?: ""})",
                cause = e,
            )
        }
    }
}
