package com.lorverix.app.data.plugins

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves IMDb ids to TMDB ids.
 *
 * Read-only: one `GET /find` call per unknown title, with both auth flavors
 * (keys starting with "eyJ" are sent as `Authorization: Bearer`; anything else as
 * `?api_key=`). Memoized in-memory. Fails soft: a missing key or any error returns
 * the input id unchanged.
 */
class TmdbResolver(
    private val client: OkHttpClient,
    private val apiKey: suspend () -> String,
    private val baseUrl: String = DEFAULT_BASE_URL,
) {
    private val cache = ConcurrentHashMap<String, String>()

    suspend fun resolve(imdbId: String, mediaType: String): String {
        // The key carries the media type, so one IMDb id can map to both a movie and a TV id. Only
        // successful lookups are stored; failures are retried on the next call.
        cache["$mediaType|$imdbId"]?.let { return it }
        val key = apiKey().trim()
        if (key.isEmpty()) return imdbId
        // Any thrown error or a null result returns the input id unchanged.
        val found = runCatching { withContext(Dispatchers.IO) { lookup(imdbId, mediaType, key) } }
            .getOrNull() ?: return imdbId
        cache["$mediaType|$imdbId"] = found
        return found
    }

    private fun lookup(imdbId: String, mediaType: String, key: String): String? {
        val v4 = key.startsWith("eyJ")
        val url = buildString {
            append(baseUrl).append("/find/").append(imdbId)
            append("?external_source=imdb_id")
            // The key is URL-encoded as a query value. A bearer key never goes into the URL.
            if (!v4) append("&api_key=").append(URLEncoder.encode(key, "UTF-8"))
        }
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .apply { if (v4) header("Authorization", "Bearer $key") }
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body?.string().orEmpty()
            // This check runs after the whole body is read; longer bodies give null rather than a
            // parse.
            if (body.length > 1_000_000) return null
            return parseFind(body, mediaType)
        }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.themoviedb.org/3"

        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        /** Returns the numeric id of the first match for [mediaType], or null. */
        fun parseFind(body: String, mediaType: String): String? =
            try {
                // A root that is not a JSON object throws here and ends in null.
                val root = json.parseToJsonElement(body) as JsonObject
                // Any media type other than "movie" reads tv_results.
                val results = root[if (mediaType == "movie") "movie_results" else "tv_results"]?.let { it as? JsonArray }
                val first = results?.firstOrNull()?.let { it as? JsonObject }
                val id = first?.get("id")?.let { it as? JsonPrimitive }?.contentOrNull
                // A numeric JSON id 603 yields "603"; an empty id or one with non-digits gives
                // null.
                if (id != null && id.isNotEmpty() && id.all { c -> c.isDigit() }) id else null
            } catch (_: Exception) {
                null
            }
    }
}
