/*
 * Fetches Stremio addon manifests, catalogs, metadata, streams and subtitles over OkHttp and
 * returns each outcome as a Result whose failures are AddonFailure values. Each resource call
 * builds its URL with AddonUrls and halves the timeout when health marks the base URL unhealthy.
 * It then goes through get, which scales the timeout, runs execute and may retry from the disk
 * cache. readBody checks status, size and JSON shape, the parse lambda decodes the text, and
 * health.record logs whether the base URL answered usefully.
 */
package com.lorverix.app.data.remote

import com.lorverix.app.domain.model.CatalogResponse
import com.lorverix.app.domain.model.Manifest
import com.lorverix.app.domain.model.Meta
import com.lorverix.app.domain.model.MetaResponse
import com.lorverix.app.domain.model.StreamResponse
import com.lorverix.app.domain.model.SubtitlesResponse
import com.lorverix.app.domain.model.stremioJson
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Thin, OkHttp-backed client for the Stremio addon HTTP protocol.
 *
 * Every operation returns `Result<T>`: failures carry an [AddonErrorKind] reason.
 * Cacheable reads fall back to the cache when offline, and addons that [SourceHealth]
 * marks unhealthy get half the timeout.
 */
class AddonClient(
    http: OkHttpClient,
    private val json: Json = stremioJson,
    private val timeoutScale: () -> Double = { 1.0 },
    val health: SourceHealth = SourceHealth(),
    private val userAgent: String = "Lorverix/0.1 (Android)",
) {
    // Every request derives a per-call client from this one via newBuilder, so all calls share its
    // connection pool and cache while getting their own timeouts.
    private val client: OkHttpClient = http

    companion object {
        /**
         * Base timeouts before the unhealthy halving in resource and the timeoutScale factor in
         * get; for example an unhealthy stream call starts from 15000 / 2 = 7500 ms.
         */
        const val MANIFEST_TIMEOUT_MS = 10_000L
        const val CATALOG_TIMEOUT_MS = 10_000L
        const val META_TIMEOUT_MS = 10_000L
        const val STREAM_TIMEOUT_MS = 15_000L

        /** Hard cap on buffered response bodies for JSON endpoints (16 MiB). */
        private const val MAX_BODY_BYTES: Long = 16L * 1024 * 1024

        /**
         * Builds the HTTP client for addon requests.
         *
         * The disk cache is optional: without a directory the client still works,
         * just without a cache.
         */
        fun createHttpClient(cacheDir: File?, maxCacheBytes: Long = 50L * 1024 * 1024): OkHttpClient {
            // Redirects are followed for both plain and TLS hops, so a manifest URL that redirects
            // still yields a body.
            val builder = OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
            // Without a Cache, FORCE_CACHE fallbacks in get can never succeed; they just return
            // the first failure.
            if (cacheDir != null) {
                builder.cache(Cache(cacheDir, maxCacheBytes))
            }
            // As a network interceptor it runs only for requests that reach the network, not for
            // replies served from the cache.
            return builder
                .addNetworkInterceptor(PoliteCacheInterceptor)
                .build()
        }
    }

    suspend fun fetchManifest(
        input: String,
        force: Boolean = true,
    ): Result<FetchedManifest> {
        // A normalization failure is returned as is, before any request is made.
        val url = AddonUrls.normalizeManifestUrl(input).getOrElse { return Result.failure(it) }
        return fetchManifestFromUrl(url, force)
    }

    suspend fun fetchManifestFromUrl(
        manifestUrl: String,
        force: Boolean = false,
    ): Result<FetchedManifest> {
        // The fetchManifest path defaults force to true, so it bypasses the cache and skips the
        // offline fallback, while this entry point defaults to false.
        val body = get(manifestUrl, MANIFEST_TIMEOUT_MS, forceRefresh = force, cacheable = true)
            .getOrElse { return Result.failure(it) }
        return parseManifest(manifestUrl, body)
    }

    /** Parse a manifest body and check it is usable. */
    internal fun parseManifest(manifestUrl: String, body: String): Result<FetchedManifest> {
        // Decode errors here go through fromUnexpected, unlike resource calls, which map them to
        // NotJson.
        val manifest = try {
            json.decodeFromString(Manifest.serializer(), body)
        } catch (e: Exception) {
            return Result.failure(AddonFailure.fromUnexpected(e))
        }
        // Both id and name must be non-blank; whitespace-only values fail as MissingIdentity.
        if (manifest.id.isBlank() || manifest.name.isBlank()) {
            return Result.failure(AddonFailure(AddonErrorKind.MissingIdentity, "Manifest has no id or name"))
        }
        // A manifest passes if it has at least one resource or at least one catalog.
        if (manifest.resources.isEmpty() && manifest.catalogs.isEmpty()) {
            return Result.failure(AddonFailure(AddonErrorKind.Incompatible, "Manifest declares no resources or catalogs"))
        }
        // The unmodified body is kept next to the parsed manifest.
        return Result.success(FetchedManifest(manifestUrl = manifestUrl, manifest = manifest, rawJson = body))
    }

    suspend fun catalog(
        baseUrl: String,
        type: String,
        catalogId: String,
        extras: Map<String, String> = emptyMap(),
        force: Boolean = false,
        timeoutMs: Long = CATALOG_TIMEOUT_MS,
    ): Result<CatalogResponse> =
        resource(baseUrl, "catalog", type, catalogId, extras, force, timeoutMs, cacheable = true) {
            json.decodeFromString(CatalogResponse.serializer(), it)
        }

    suspend fun meta(
        baseUrl: String,
        type: String,
        id: String,
        force: Boolean = false,
        timeoutMs: Long = META_TIMEOUT_MS,
    ): Result<Meta> =
        resource(baseUrl, "meta", type, id, emptyMap(), force, timeoutMs, cacheable = true) {
            // A response without a meta object fails as Empty, which health.record still counts as
            // a success for the addon.
            val meta = json.decodeFromString(MetaResponse.serializer(), it).meta
                ?: throw AddonFailure(AddonErrorKind.Empty, "No meta in response")
            // Blank id or type in the reply are filled from the request arguments.
            meta.copy(id = meta.id.ifBlank { id }, type = meta.type.ifBlank { type })
        }

    /**
     * Streams are fetched as uncacheable, so a failed read never falls back to
     * a cached reply.
     */
    suspend fun streams(
        baseUrl: String,
        type: String,
        videoId: String,
        force: Boolean = false,
        timeoutMs: Long = STREAM_TIMEOUT_MS,
    ): Result<StreamResponse> =
        resource(baseUrl, "stream", type, videoId, emptyMap(), force, timeoutMs, cacheable = false) {
            json.decodeFromString(StreamResponse.serializer(), it)
        }

    suspend fun subtitles(
        baseUrl: String,
        type: String,
        videoId: String,
        extras: Map<String, String> = emptyMap(),
        force: Boolean = false,
        timeoutMs: Long = CATALOG_TIMEOUT_MS,
    ): Result<SubtitlesResponse> =
        resource(baseUrl, "subtitles", type, videoId, extras, force, timeoutMs, cacheable = true) {
            json.decodeFromString(SubtitlesResponse.serializer(), it)
        }

    private suspend fun <T> resource(
        baseUrl: String,
        resource: String,
        type: String,
        id: String,
        extras: Map<String, String>,
        force: Boolean,
        timeoutMs: Long,
        cacheable: Boolean,
        parse: (String) -> T,
    ): Result<T> {
        val url = AddonUrls.resourceUrl(baseUrl, resource, type, id, extras)
        // For example an unhealthy addon's catalog call uses 10000 / 2 = 5000 ms before
        // timeoutScale is applied.
        val timeout = if (health.isUnhealthy(baseUrl)) timeoutMs / 2 else timeoutMs
        val result = get(url, timeout, forceRefresh = force, cacheable = cacheable)
            .mapCatching {
                // An AddonFailure thrown by a parser is rethrown unchanged so its kind survives;
                // mapCatching turns every throw into a failed Result.
                try {
                    parse(it)
                } catch (e: AddonFailure) {
                    throw e
                } catch (e: SerializationException) {
                    throw AddonFailure(AddonErrorKind.NotJson, "Could not read the response", cause = e)
                } catch (e: IllegalArgumentException) {
                    throw AddonFailure(AddonErrorKind.NotJson, "Could not read the response", cause = e)
                }
            }
        // Empty failures count as success because the addon responded correctly but had nothing to
        // return.
        health.record(
            baseUrl,
            success = result.isSuccess || result.exceptionOrNull()?.let { it as? AddonFailure }?.kind == AddonErrorKind.Empty,
        )
        return result
    }

    /**
     * GET with offline fallback: a failed *cacheable* read retries once with
     * `FORCE_CACHE` when the failure was a lost connection or a timeout.
     * An HTTP 504 with no cache entry maps to a typed reason.
     */
    private suspend fun get(
        url: String,
        timeoutMs: Long,
        forceRefresh: Boolean,
        cacheable: Boolean,
    ): Result<String> {
        // The floor keeps tiny scales usable: 5000 ms with scale 0.1 gives 500 ms, raised to 1000
        // ms.
        val effectiveTimeout = (timeoutMs * timeoutScale()).toLong().coerceAtLeast(1_000L)
        // Without forceRefresh no CacheControl is set, so normal HTTP caching rules apply.
        val first = execute(url, effectiveTimeout, if (forceRefresh) CacheControl.FORCE_NETWORK else null)
        // No fallback is tried after success, for uncacheable reads, or when the caller asked for
        // fresh network data.
        if (first.isSuccess || !cacheable || forceRefresh) return first
        val failure = first.exceptionOrNull() as? AddonFailure
        val offline = failure?.kind == AddonErrorKind.NoConnection || failure?.kind == AddonErrorKind.Timeout
        if (!offline) return first
        // A cache miss here comes back as a 504 that readBody maps to NoConnection; if the
        // fallback fails, the original error is returned instead.
        val fallback = execute(url, effectiveTimeout, CacheControl.FORCE_CACHE)
        return if (fallback.isSuccess) fallback else first
    }

    private suspend fun execute(url: String, timeoutMs: Long, cacheControl: CacheControl?): Result<String> {
        val builder = try {
            // OkHttp throws IllegalArgumentException for malformed or non-HTTP URLs, which becomes
            // InvalidUrl here.
            Request.Builder().url(url)
        } catch (e: IllegalArgumentException) {
            return Result.failure(AddonFailure(AddonErrorKind.InvalidUrl, "Invalid url", cause = e))
        }
        builder
            .header("Accept", "application/json, text/plain, */*")
            .header("User-Agent", userAgent)
            .apply { if (cacheControl != null) cacheControl(cacheControl) }
        // The connect timeout is capped at 10 s while the call and read timeouts use the full
        // value; 15000 ms gives 10000 ms connect and 15000 ms call and read.
        val call = client.newBuilder()
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .connectTimeout(timeoutMs.coerceAtMost(10_000), TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
            .newCall(builder.build())
        return try {
            // use closes the response, and with it the body, whichever way readBody returns.
            call.await().use { response -> readBody(response) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            Result.failure(mapIo(e))
        } catch (e: Exception) {
            Result.failure(AddonFailure.fromUnexpected(e))
        }
    }

    private fun readBody(resp: Response): Result<String> {
        // A 504 with neither a network nor a cache response is OkHttp's synthetic reply for a
        // FORCE_CACHE request with no stored entry.
        if (resp.code == 504 && resp.networkResponse == null && resp.cacheResponse == null) {
            return Result.failure(AddonFailure(AddonErrorKind.NoConnection, "Not cached"))
        }
        if (!resp.isSuccessful) {
            return Result.failure(AddonFailure(AddonErrorKind.HttpStatus, "HTTP ${resp.code}", httpCode = resp.code))
        }
        val body = resp.body ?: return Result.failure(AddonFailure(AddonErrorKind.NotJson, "Empty response"))
        // contentLength is -1 when unknown, so this check only rejects bodies whose declared size
        // is too large.
        if (body.contentLength() > MAX_BODY_BYTES) {
            return Result.failure(AddonFailure(AddonErrorKind.NotJson, "Response too large"))
        }
        // Buffer at most one byte past the cap, so a missing or wrong Content-Length can't bypass it.
        val source = body.source()
        // request stops at end of stream, so a smaller body ends up fully buffered and a larger
        // one shows more than the cap.
        source.request(MAX_BODY_BYTES + 1)
        if (source.buffer.size > MAX_BODY_BYTES) {
            return Result.failure(AddonFailure(AddonErrorKind.NotJson, "Response too large"))
        }
        // Strip a leading BOM and surrounding whitespace before the JSON check.
        val text = body.string().removePrefix("\uFEFF").trim()
        // Only text starting with an object or array brace passes; an empty body fails here too.
        if (text.isEmpty() || (text[0] != '{' && text[0] != '[')) {
            return Result.failure(AddonFailure(AddonErrorKind.NotJson, "Response is not JSON"))
        }
        return Result.success(text)
    }

    private fun mapIo(e: IOException): AddonFailure = AddonFailure.fromIo(e)

    // Cancelling the coroutine cancels the OkHttp call, and a response that arrives after
    // cancellation is closed instead of being delivered.
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) = cont.resume(response) { response.close() }
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
        })
    }
}
