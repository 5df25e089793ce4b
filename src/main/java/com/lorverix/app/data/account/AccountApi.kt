/*
 * Wraps the account and sync backend as suspend functions that return ApiResult instead of
 * throwing. Each public operation builds a JSON body with kotlinx.serialization builders and goes
 * through call. call runs the blocking OkHttp request on Dispatchers.IO, stores any session cookie
 * from the response in SessionStore, and maps the response to Ok with parsed JSON or to Err with a
 * code and user-facing text. SessionStore is the shared state: captureCookie writes sid,
 * authenticate writes username, logOut clears both, and call reads sid on every request.
 * parseState reads the sync state leniently and drops entries that lack required fields.
 */
package com.lorverix.app.data.account

import com.lorverix.app.domain.sync.RemoteLibraryItem
import com.lorverix.app.domain.sync.RemoteProgress
import com.lorverix.app.domain.sync.RemoteSource
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.CacheControl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin client for the account and sync backend.
 *
 * Every request goes to [baseUrl] and carries an `Origin` header for that origin. The session id
 * from the server's `Set-Cookie` is stored in [SessionStore] and sent back in a `Cookie` header
 * on every request; no `Authorization` header is sent.
 *
 * Wire format is JSON. HTTP errors and transport failures come back as [ApiResult.Err]; callers
 * use the result instead of catching exceptions.
 */
class AccountApi(
    private val http: OkHttpClient,
    private val session: SessionStore,
    val baseUrl: String = DEFAULT_BASE_URL,
) {
    /** Currently signed-in username, or null. Mirrors [SessionStore]. */
    val username: String?
        get() = session.username

    /**
     * Both values must be present, so a session id captured without a completed authenticate does
     * not count as signed in; logOut's session.clear makes this false.
     */
    val signedIn: Boolean
        get() = session.sid != null && session.username != null

    // ---- auth -------------------------------------------------------------------------------

    /** POST /api/auth/signup → on ok, persists the username. */
    suspend fun signUp(username: String, password: String): ApiResult<String> =
        authenticate("/api/auth/signup", username, password)

    /** POST /api/auth/login → on ok, persists the username. */
    suspend fun logIn(username: String, password: String): ApiResult<String> =
        authenticate("/api/auth/login", username, password)

    /**
     * Shared by signUp and logIn: success needs both a 2xx reply and a session id present in
     * SessionStore once the call returns.
     */
    private suspend fun authenticate(path: String, username: String, password: String): ApiResult<String> {
        // buildJsonObject escapes the values, so quotes or backslashes in a password cannot break
        // the body.
        val body = buildJsonObject { put("username", username); put("password", password) }.toString()
        return when (val r = call("POST", path, body)) {
            is ApiResult.Err -> r
            is ApiResult.Ok -> {
                // Prefer the server-confirmed username; fall back to what the user typed. The
                // real proof of a session is the session cookie that captureCookie stored.
                val name = (r.value as? JsonObject)?.get("user")?.let(::asObj)
                    ?.let { str(it, "username") } ?: username
                // captureCookie already ran inside call, so a cookie set by this response is
                // visible here. For example, if the user typed alice and the server confirms
                // user.username as Alice, then Alice is stored and returned.
                if (session.sid != null) {
                    session.username = name
                    ApiResult.Ok(name)
                } else {
                    // Server said ok but set no cookie we could see — treat as a failure so the
                    // caller doesn't believe a session exists.
                    ApiResult.Err("bad_response", "The server did not start a session.", 200)
                }
            }
        }
    }

    /** POST /api/auth/logout → always clears the local session. */
    suspend fun logOut() {
        // The result is ignored, so a network error or a non-2xx reply still clears the local
        // session. The current cookie is sent with this request before it is cleared.
        call("POST", "/api/auth/logout", body = "{}")
        session.clear()
    }

    /** GET /api/auth/me → the current username, falling back to the stored one. */
    suspend fun me(): ApiResult<String> = when (val r = call("GET", "/api/auth/me")) {
        is ApiResult.Err -> r
        is ApiResult.Ok -> ApiResult.Ok(
            (r.value as? JsonObject)?.get("user")?.let(::asObj)?.let { str(it, "username") }
                ?: session.username ?: "",
        )
    }

    // ---- sync -------------------------------------------------------------------------------

    suspend fun getState(): ApiResult<RemoteState> = when (val r = call("GET", "/api/sync/state")) {
        is ApiResult.Err -> r
        is ApiResult.Ok -> ApiResult.Ok(parseState(r.value))
    }

    /**
     * The whole list goes out in one PUT; an empty list sends "sources": [].
     */
    suspend fun putSources(sources: List<RemoteSource>): ApiResult<Unit> {
        val body = buildJsonObject {
            put("sources", buildJsonArray {
                sources.forEach { s ->
                    add(buildJsonObject { put("url", s.url); put("enabled", s.enabled) })
                }
            })
        }.toString()
        return unit(call("PUT", "/api/sync/sources", body))
    }

    /**
     * The caller's object is nested unchanged under the settings key.
     */
    suspend fun putSettings(settings: JsonObject): ApiResult<Unit> {
        val body = buildJsonObject { put("settings", settings) }.toString()
        return unit(call("PUT", "/api/sync/settings", body))
    }

    /**
     * Additions and removals travel in one POST: added items are objects, removed items are plain
     * id strings.
     */
    suspend fun postLibrary(adds: List<RemoteLibraryItem>, removes: List<String>): ApiResult<Unit> {
        val body = buildJsonObject {
            put("add", buildJsonArray {
                adds.forEach { m ->
                    add(buildJsonObject {
                        put("", m.id); put("type", m.type); put("name", m.name)
                        // A missing poster is written as explicit JSON null, so the poster key is
                        // present in every added item.
                        if (m.poster != null) put("poster", m.poster) else put("poster", JsonNull)
                    })
                }
            })
            put("remove", buildJsonArray { removes.forEach { add(JsonPrimitive(it)) } })
        }.toString()
        return unit(call("POST", "/api/sync/library", body))
    }

    /**
     * Every progress field is sent for each item, even when it holds a default such as zero.
     */
    suspend fun postProgress(items: List<RemoteProgress>): ApiResult<Unit> {
        val body = buildJsonObject {
            put("items", buildJsonArray {
                items.forEach { p ->
                    add(buildJsonObject {
                        put("mediaId", p.mediaId)
                        // As with poster, a null episodeId is written as explicit JSON null.
                        if (p.episodeId != null) put("episodeId", p.episodeId) else put("episodeId", JsonNull)
                        put("positionMs", p.positionMs); put("durationMs", p.durationMs)
                        put("watched", p.watched); put("dismissed", p.dismissed)
                        put("updatedAt", p.updatedAt)
                    })
                }
            })
        }.toString()
        return unit(call("POST", "/api/sync/progress", body))
    }

    /** Sends an arbitrary request with an optional JSON object body. */
    suspend fun request(method: String, path: String, body: JsonObject? = null): ApiResult<JsonElement> =
        call(method, path, body?.toString())

    /**
     * An Err passes through unchanged; the body of a success is discarded.
     */
    private fun unit(result: ApiResult<JsonElement>): ApiResult<Unit> =
        if (result is ApiResult.Err) result else ApiResult.Ok(Unit)

    // ---- core --------------------------------------------------------------------------------

    /**
     * Execute [method]+[path] against [baseUrl]: transport failure and non-2xx both come back as
     * [ApiResult.Err]. A 401 is left to the caller.
     */
    private suspend fun call(method: String, path: String, body: String? = null): ApiResult<JsonElement> =
        withContext(Dispatchers.IO) {
            // The no-store and no-cache directives stop OkHttp's cache from serving or keeping
            // these responses, so state reads always reach the server.
            val reqBuilder = Request.Builder()
                .url(baseUrl + path)
                .header("Accept", "application/json")
                .header("Origin", origin)
                .cacheControl(CacheControl.Builder().noStore().noCache().build())

            // The stored session id is sent back explicitly.
            session.sid?.let { reqBuilder.header("Cookie", "$COOKIE=$it") }

            val mediaBody = body?.toRequestBody(jsonType)
            // GET and DELETE ignore any body. Other methods get the given body, or "{}" when none
            // was passed, because OkHttp rejects POST or PUT without a body.
            when (method) {
                "GET" -> reqBuilder.get()
                "DELETE" -> reqBuilder.delete()
                else -> reqBuilder.method(method, mediaBody ?: "{}".toRequestBody(jsonType))
            }

            // Only IOException is turned into a result; any other exception thrown during the call
            // propagates to the caller.
            try {
                // use closes the response once its body has been read.
                http.newCall(reqBuilder.build()).execute().use { resp ->
                    // Store the session id the server just set; later requests send it back.
                    captureCookie(resp.headers("Set-Cookie"))
                    val raw = resp.body?.string().orEmpty()
                    // A blank or non-JSON body becomes null instead of failing, so a successful
                    // empty reply such as a 204 yields Ok with an empty object.
                    val parsed = if (raw.isBlank()) null else runCatching { parser.parseToJsonElement(raw) }.getOrNull()
                    if (resp.isSuccessful) {
                        ApiResult.Ok(parsed ?: JsonObject(emptyMap()))
                    } else {
                        val err = parsed as? JsonObject
                        // The code comes from the body's error field, otherwise from the status.
                        // For example, a 503 with an HTML body gives http_503, and friendly then
                        // returns "Something went wrong (http_503)."
                        val code = err?.let { str(it, "error") } ?: "http_${resp.code}"
                        ApiResult.Err(
                            code,
                            friendly(code, err?.let { str(it, "message") }),
                            resp.code,
                            resp.header("Retry-After")?.toIntOrNull(),
                        )
                    }
                }
            } catch (e: IOException) {
                // Status 0 marks that no HTTP response was received.
                ApiResult.Err("network", "Could not reach streamapp.example. Check your connection and try again.", 0)
            }
        }

    /**
     * Looks at every Set-Cookie header but only at the name=value part before the first semicolon,
     * ignoring attributes. Given "lorverix_sid=abc; Path=/; HttpOnly", sid becomes abc. Headers
     * for other cookies leave sid untouched, and if several match, the last one wins.
     */
    private fun captureCookie(setCookieHeaders: List<String>) {
        for (h in setCookieHeaders) {
            val nameValue = h.substringBefore(';').trim()
            if (nameValue.startsWith("$COOKIE=")) {
                // substringAfter splits at the first equals sign, so a value that itself contains
                // = is kept whole.
                val value = nameValue.substringAfter('=')
                // An empty value, as when the server clears the cookie, sets sid to null and ends
                // the local session.
                session.sid = value.ifEmpty { null }
            }
        }
    }

    /**
     * The Origin header carries baseUrl exactly as configured.
     */
    private val origin: String = baseUrl
    private val jsonType = "application/json".toMediaType()
    private val parser = Json { ignoreUnknownKeys = true }

    /**
     * Holds the message mapping and the lenient readers that let parseState skip bad entries
     * instead of throwing.
     */
    companion object {
        const val DEFAULT_BASE_URL = "https://www.streamapp.example"
        const val COOKIE = "lorverix_sid"

        // Server `{error}` codes → user-friendly copy (the server's own `message` is used otherwise).
        fun friendly(code: String, serverMessage: String?): String = when (code) {
            "invalid_credentials" -> "Wrong username or password."
            "invalid_username" -> "Usernames are 3-24 characters: letters, numbers and underscores."
            "invalid_password" -> "Passwords must be 8-128 characters."
            "username_taken" -> "That username is taken. Try another."
            "rate_limited" -> "Too many attempts. Wait a little and try again."
            "unauthenticated" -> "You are signed out."
            else -> serverMessage?.takeIf { it.isNotBlank() } ?: "Something went wrong ($code)."
        }

        // ---- lenient JSON reading helpers -------------------------------------------------

        private fun asObj(el: JsonElement): JsonObject? = el as? JsonObject

        /**
         * A missing key or any non-array value reads as an empty list.
         */
        private fun arr(el: JsonElement?): List<JsonElement> = (el as? JsonArray)?.toList() ?: emptyList()

        /**
         * Any primitive yields its text, so 42 reads as "42" and true as "true"; JSON null and
         * objects read as null.
         */
        private fun str(obj: JsonObject, k: String): String? {
            val p = obj[k] as? JsonPrimitive ?: return null
            return if (p is JsonNull) null else p.contentOrNull
        }

        /**
         * A fractional number such as 12.5 has no Long value and reads as null.
         */
        private fun lng(obj: JsonObject, k: String): Long? =
            (obj[k] as? JsonPrimitive)?.longOrNull

        internal fun parseState(el: JsonElement): RemoteState {
            // Anything other than an object gives an empty state with serverTime 0.
            val obj = el as? JsonObject ?: return RemoteState(emptyList(), emptyList(), emptyList(), 0L)
            return RemoteState(
                sources = arr(obj["sources"]).mapNotNull { o ->
                    val r = o as? JsonObject ?: return@mapNotNull null
                    // An entry without a url is dropped; enabled defaults to true when it is
                    // missing or not a boolean.
                    RemoteSource(url = str(r, "url") ?: return@mapNotNull null, enabled = (r["enabled"] as? JsonPrimitive)?.booleanOrNull ?: true)
                },
                library = arr(obj["library"]).mapNotNull { o ->
                    val r = o as? JsonObject ?: return@mapNotNull null
                    // type defaults to other, while poster and addedAt stay null when absent.
                    RemoteLibraryItem(
                        id = str(r, "") ?: return@mapNotNull null,
                        type = str(r, "type") ?: "other",
                        name = str(r, "name") ?: str(r, "") ?: return@mapNotNull null,
                        poster = str(r, "poster"),
                        addedAt = str(r, "addedAt"),
                    )
                },
                progress = arr(obj["progress"]).mapNotNull { o ->
                    val r = o as? JsonObject ?: return@mapNotNull null
                    // mediaId and updatedAt are required. For example, {"mediaId":"m1"} with no
                    // updatedAt is dropped, and missing positions or flags default to 0 or false.
                    RemoteProgress(
                        mediaId = str(r, "mediaId") ?: return@mapNotNull null,
                        episodeId = str(r, "episodeId"),
                        positionMs = lng(r, "positionMs") ?: 0L,
                        durationMs = lng(r, "durationMs") ?: 0L,
                        watched = (r["watched"] as? JsonPrimitive)?.booleanOrNull ?: false,
                        dismissed = (r["dismissed"] as? JsonPrimitive)?.booleanOrNull ?: false,
                        updatedAt = lng(r, "updatedAt") ?: return@mapNotNull null,
                    )
                },
                serverTime = lng(obj, "serverTime") ?: 0L,
                settings = (obj["settings"] as? JsonObject) ?: JsonObject(emptyMap()),
            )
        }
    }
}
