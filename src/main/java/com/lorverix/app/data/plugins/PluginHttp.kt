package com.lorverix.app.data.plugins

import com.lorverix.app.domain.plugins.PluginLimits
import com.lorverix.app.domain.plugins.PluginRunException
import com.lorverix.app.domain.plugins.PluginUrlSafety
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

/**
 * The HTTP layer behind a plugin's `fetch`. Every request goes through the
 * URL safety check and a private [OkHttpClient].
 *
 * Requests are made through a [Session] that carries one request cap.
 * Redirects are followed hop-by-hop so each target is re-validated. Response
 * bodies are capped at 5 MB. No cookies, no on-disk cache: a run stays
 * stateless and anonymous.
 *
 * The sandbox's `fetch(spec)` (one JSON string) is parsed via [parseSpec].
 */
class PluginHttp(
    private val userAgent: String,
    private val client: OkHttpClient = defaultClient(),
) {
    data class FetchSpec(
        val url: String,
        val method: String = "GET",
        val headers: Map<String, String> = emptyMap(),
        val body: String? = null,
    )

    data class FetchResult(
        val status: Int,
        val statusText: String,
        /** Final URL after redirects. */
        val url: String,
        /** Lower-cased header name → comma-joined values. */
        val headers: Map<String, String>,
        val body: String,
    )

    /**
     * One plugin run's HTTP session. Every request, including each redirect
     * hop, counts toward the [maxRequests] cap. [fetchJson] always returns
     * *parseable JSON*, so a plugin's `JSON.parse` of it can never throw.
     */
    inner class Session(private val maxRequests: Int) {
        /**
         * An AtomicInteger keeps the cap exact if fetches of one session run concurrently.
         */
        private val used = java.util.concurrent.atomic.AtomicInteger(0)

        /** `fetch(url, init)`  →  `{status,statusText,url,headers,body}` or `{error}`. */
        suspend fun fetchJson(specJson: String): String = try {
            val r = fetch(parseSpec(specJson))
            PluginModules.asciiJson(
                buildJsonObject {
                    put("status", r.status)
                    put("statusText", r.statusText)
                    put("url", r.url)
                    put("headers", buildJsonObject { r.headers.forEach { (k, v) -> put(k, v) } })
                    put("body", r.body)
                }.toString(),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into an {error} result, so the run
            // actually stops.
            throw e
        } catch (err: Throwable) {
            // The message is capped at 300 characters. A null message falls back to the
            // exception's class name.
            PluginModules.asciiJson(
                buildJsonObject { put("error", (err.message ?: err::class.java.simpleName).take(300)) }
                    .toString(),
            )
        }

        /**
         * Execute a request. HTTP error statuses are returned, not thrown.
         */
        suspend fun fetch(spec: FetchSpec): FetchResult {
            // The method is upper-cased first, so "post" is accepted and sent as POST.
            val method = spec.method.uppercase()
            if (method !in ALLOWED_METHODS) {
                throw PluginRunException("HTTP method $method is not allowed.", PluginRunException.Kind.Blocked)
            }
            val start = when (val v = PluginUrlSafety.check(spec.url)) {
                is PluginUrlSafety.Verdict.Allowed -> v.url
                is PluginUrlSafety.Verdict.Blocked -> throw PluginRunException(v.reason, PluginRunException.Kind.Blocked)
            }
            var url = start
            var current = method
            var reqBody = spec.body
            // Forbidden headers are matched case-insensitively, so "Host" is dropped just as
            // "host" is.
            var headers = spec.headers.filterKeys { it.lowercase() !in FORBIDDEN_HEADERS }
            // The size is measured in UTF-8 bytes, capped at 1 MiB. It is checked before the
            // request count, so a rejected body uses no slot.
            val bytes = reqBody?.toByteArray()?.size ?: 0
            if (bytes > PluginLimits.MAX_REQUEST_BODY_BYTES) throw PluginRunException("The request body is too large.")
            // The count is taken before the first request, so a request that then fails still uses
            // up one slot.
            if (used.incrementAndGet() > maxRequests) {
                throw PluginRunException("Too many web requests (limit $maxRequests per run).")
            }

            var hop = withContext(Dispatchers.IO) { once(url, current, headers, reqBody) }
            var hops = 0
            while (true) {
                val loc = hop.redirect ?: return hop.result
                // At most 5 redirects are followed, so one fetch makes at most 6 requests, each
                // counted against maxRequests.
                if (++hops > PluginUrlSafety.MAX_REDIRECTS) throw PluginRunException("Too many redirects.")
                val next = when (val v = PluginUrlSafety.redirect(url, loc)) {
                    is PluginUrlSafety.Verdict.Allowed -> v.url
                    is PluginUrlSafety.Verdict.Blocked ->
                        throw PluginRunException("Redirect refused: " + v.reason, PluginRunException.Kind.Blocked)
                }
                // Follow with a GET on 301/302/303 (drop the now-stale body),
                // preserving the method on 307/308.
                if (hop.result.status in setOf(301, 302, 303) && current != "GET" && current != "HEAD") {
                    current = "GET"; reqBody = null
                    headers = headers.filterKeys { it.lowercase() != "content-type" }
                }
                // Strip credentials when the redirect leaves the current
                // scheme/host/port (a cross-origin hop must not carry a session).
                if (next.host != url.host || next.scheme != url.scheme || next.port != url.port) {
                    headers = headers.filterKeys { it.lowercase() !in setOf("authorization", "cookie") }
                }
                // The url is replaced only after the origin comparison, which must see the hop
                // being left.
                url = next
                if (used.incrementAndGet() > maxRequests) {
                    throw PluginRunException("Too many web requests (limit $maxRequests per run).")
                }
                hop = withContext(Dispatchers.IO) { once(url, current, headers, reqBody) }
            }
        }

        private suspend fun once(
            url: HttpUrl,
            method: String,
            headers: Map<String, String>,
            body: String?,
        ): Hop {
            val reqBuilder = Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Accept", "*/*")
            // header() replaces, so a plugin-supplied User-Agent or Accept overrides the defaults
            // above.
            headers.forEach { (k, v) -> reqBuilder.header(k, v) }
            val contentType = headers.entries.firstOrNull { it.key.equals("content-type", true) }?.value
            val reqBody = if (method == "GET" || method == "HEAD") {
                null
            } else {
                (body ?: "").toRequestBody(
                    contentType?.toMediaTypeOrNull() ?: "text/plain; charset=utf-8".toMediaTypeOrNull(),
                )
            }
            reqBuilder.method(method, reqBody)
            val call = client.newCall(reqBuilder.build())
            // Cancel the OkHttp call the moment this coroutine is cancelled so an
            // in-flight request stops instead of running on.
            return coroutineScope {
                // Runs beside the blocking execute. Only cancellation of the enclosing coroutine
                // wakes it and cancels the call.
                val watcher = launch {
                    try {
                        awaitCancellation()
                    } catch (t: CancellationException) {
                        call.cancel()
                        throw t
                    }
                }
                try {
                    exec(call, url, method)
                } finally {
                    // The watcher would otherwise wait forever, and coroutineScope would never
                    // return the result.
                    watcher.cancel()
                }
            }
        }

        private fun exec(call: okhttp3.Call, url: HttpUrl, method: String): Hop =
            call.execute().use { resp ->
                // Fold repeated header lines into one comma-joined value so a
                // plugin reading a repeated header doesn't see only the first.
                // Set-Cookie is dropped entirely: it isn't comma-foldable.
                val h = LinkedHashMap<String, String>()
                for (i in 0 until resp.headers.size) {
                    val name = resp.headers.name(i).lowercase()
                    if (name == "set-cookie") continue
                    // Names are lower-cased first, so "Vary: a" and "vary: b" become "vary" -> "a,
                    // b".
                    h[name] = h[name]?.let { it + ", " + resp.headers.value(i) } ?: resp.headers.value(i)
                }
                val sLoc = resp.header("Location")
                // A 3xx without a Location header is returned as the final result, body included.
                val isRedir = resp.code in setOf(301, 302, 303, 307, 308) && sLoc != null
                // The body of a redirect hop is never read; use closes the response either way.
                val body = if (isRedir || method == "HEAD") "" else readCapped(resp)
                Hop(
                    FetchResult(resp.code, resp.message, url.toString(), h, body),
                    if (isRedir) sLoc else null,
                )
            }

        /** Read at most [MAX_BODY_BYTES], bounded in memory and decoded to text. */
        private fun readCapped(resp: Response): String {
            val rb = resp.body ?: return ""
            // contentLength() is -1 when the length is unknown, so this early refusal only applies
            // to declared lengths. Chunked bodies are caught by the read loop.
            if (rb.contentLength() > MAX_BODY_BYTES) throw PluginRunException("The response is larger than 5 MB.")
            val src = rb.source()
            val buf = Buffer()
            // Each read adds up to 8192 bytes after the size check, so the buffer can reach
            // MAX_BODY_BYTES + 8192 (5,251,072 bytes) before the loop stops. That overshoot is
            // what the next line detects, while memory stays bounded.
            while (buf.size <= MAX_BODY_BYTES && src.read(buf, 8192) != -1L) Unit
            if (buf.size > MAX_BODY_BYTES) throw PluginRunException("The response is larger than 5 MB.")
            return buf.readString(rb.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
        }
    }

    /** Open a fresh session with its own [maxRequests] cap. */
    fun newSession(maxRequests: Int = PluginLimits.MAX_REQUESTS): Session = Session(maxRequests)

    private class Hop(val result: FetchResult, val redirect: String?)

    companion object {
        /** Cap on a response body (bytes). */
        private const val MAX_BODY_BYTES = 5L * 1024 * 1024

        private val ALLOWED_METHODS = setOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE")

        /** Lower-case header names we never forward. */
        private val FORBIDDEN_HEADERS = setOf(
            "host", "content-length", "connection", "transfer-encoding",
            "accept-encoding", "upgrade", "te", "proxy-authorization",
            "proxy-connection", "expect",
        )

        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            // No on-disk HTTP cache: keeps a run stateless.
            .cache(null)
            // A plugin run is stateless: don't let the client carry cookies
            // across the requests one run generates.
            .cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false) // we re-validate each hop ourselves
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            // Resolve hosts through SafeDns.
            .dns(SafeDns)
            .build()

        // Lenient parsing accepts input that strict JSON would reject, and unknown keys are
        // ignored.
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** Parse the plugin's `init` object defensively — non-primitive header
         * values and a boolean body are dropped, other primitives are taken as
         * strings. */
        fun parseSpec(raw: String): FetchSpec {
            // A JSON array or scalar fails the cast and is reported like malformed JSON.
            val el = try { json.parseToJsonElement(raw) as JsonObject } catch (e: Exception) {
                throw PluginRunException("fetch received a bad request.")
            }
            val headers = (el["headers"] as? JsonObject)?.mapNotNull { (k, v) ->
                val p = v as? JsonPrimitive ?: return@mapNotNull null
                // A JSON null header value has no content and is dropped; numbers and booleans
                // become their text.
                k to (p.contentOrNull ?: return@mapNotNull null)
            }?.toMap() ?: emptyMap()
            return FetchSpec(
                url = (el["url"] as? JsonPrimitive)?.contentOrNull ?: "",
                method = (el["method"] as? JsonPrimitive)?.contentOrNull ?: "GET",
                headers = headers,
                body = (el["body"] as? JsonPrimitive)?.let {
                    // Only an unquoted true/false is dropped. The string "true" and numbers are
                    // kept as text, and a JSON null gives no body.
                    if (it.booleanOrNull != null && !it.isString) null else it.contentOrNull
                },
            )
        }
    }
}
