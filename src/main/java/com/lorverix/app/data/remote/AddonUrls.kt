package com.lorverix.app.data.remote

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Pure functions to turn an addon (manifest) URL into everything the client needs:
 * input normalization (stremio:// conversion, scheme add) and resource-URL construction.
 */
object AddonUrls {

    private const val MANIFEST = "manifest.json"

    // ---- Input normalization -------------------------------------------------
    /**
     * Normalizes a user paste into a valid addon manifest `https://` URL.
     * Accepts: `stremio://host/path/manifest.json`, `https://…/manifest.json`,
     * `http://…/manifest.json`, and bare `host/path/manifest.json` → https.
     */
    fun normalizeManifestUrl(input: String): Result<String> {
        var s = input.trim()
        if (s.isEmpty()) return failure(AddonErrorKind.InvalidUrl, "Empty link")

        val lower = s.lowercase()
        s = when {
            lower.startsWith("stremio://") -> "https://" + s.substring("stremio://".length)
            lower.startsWith("stremio:") -> "https://" + s.substring("stremio:".length).trimStart()
            lower.startsWith("https://") || lower.startsWith("http://") -> s
            // Bare "host/path" with no scheme → assume https.
            !s.contains("://") -> "https://" + s.trimStart()
            else -> return failure(AddonErrorKind.InvalidUrl, "Unsupported scheme")
        }

        val url = s.toHttpUrlOrNull() ?: return failure(AddonErrorKind.InvalidUrl, "Malformed link")
        val last = url.pathSegments.lastOrNull().orEmpty()
        if (!last.equals(MANIFEST, ignoreCase = true)) {
            return failure(AddonErrorKind.NotManifestUrl, "Link does not end with $MANIFEST")
        }
        // Canonical form has no fragment.
        return Result.success(url.newBuilder().fragment(null).build().toString())
    }

    // ---- Base URL & resources ------------------------------------------------
    /** `…/foo/manifest.json` → `…/foo` (no trailing slash). */
    fun baseUrl(manifestUrl: String): String =
        manifestUrl.substringBefore('#').substringBefore('?').replace(manifestSuffix, "").trimEnd()

    private val manifestSuffix = Regex("/manifest\\.json$", RegexOption.IGNORE_CASE)

    /**
     * Host of the manifest URL, or the text between `://` and the next `/` when it can't be parsed.
     */
    fun host(manifestUrl: String): String = manifestUrl.toHttpUrlOrNull()?.host ?: manifestUrl.substringAfter("://").substringBefore('/')

    /**
     * Best-effort guess of an addon's "configure" page: `…/base/configure`.
     */
    fun configureUrl(manifestUrl: String): String = baseUrl(manifestUrl) + "/configure"

    /**
     * Resource lookup URL per the Stremio addon protocol:
     * `{baseUrl}/{resource}/{type}/{id}[/{extras}].json`.
     * `extras` are encoded as `key=value` pairs joined by `&`.
     */
    fun resourceUrl(
        baseUrl: String,
        resource: String,
        type: String,
        id: String,
        extras: Map<String, String> = emptyMap(),
    ): String = buildString {
        val base = baseUrl.trimEnd()
        append(base)
        append('/').append(encode(resource))
        append('/').append(encode(type))
        append('/').append(encode(id, keepColon = true))
        val extraPart = encodeExtras(extras)
        if (extraPart.isNotEmpty()) append('/').append(extraPart)
        append(".json")
    }

    /** Encodes extras as `k=v` pairs joined by `&`, skipping blank values. */
    fun encodeExtras(extras: Map<String, String>): String =
        extras.filterValues { it.isNotBlank() }
            .entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }

    /**
     * Minimal path-segment encoding (unreserved characters kept). `keepColon` keeps ":"
     * literally, as used in ids like `tt123:1:2`.
     */
    fun encode(value: String, keepColon: Boolean = false): String {
        val sb = StringBuilder()
        for (b in value.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt().toChar()
            val safe =
                c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
                    c == '-' || c == '.' || c == '_' || c == '~' || (keepColon && c == ':')
            if (safe) sb.append(c) else {
                sb.append('%')
                sb.append("0123456789ABCDEF"[(b.toInt() and 0xF0) shr 4])
                sb.append("0123456789ABCDEF"[b.toInt() and 0x0F])
            }
        }
        return sb.toString()
    }

    private fun failure(kind: AddonErrorKind, msg: String): Result<String> =
        Result.failure(AddonFailure(kind, msg))
}
