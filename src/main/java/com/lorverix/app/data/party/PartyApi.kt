/*
 * Wraps an account session's request call to create, read, update, join, leave and end watch-party
 * rooms. Calls that take a code first normalize it through PartyLogic; if that yields null they
 * fail locally with a 400 error and send no request. Room-returning calls pass the JSON reply
 * through toRoom, which needs an object carrying a parseable state and a code. leave and end
 * report only success or the session's error.
 */
package com.lorverix.app.data.party

import com.lorverix.app.data.account.AccountApi
import com.lorverix.app.data.account.ApiResult
import com.lorverix.app.domain.party.PartyLogic
import com.lorverix.app.domain.party.PartyPlaybackState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * HTTP client for a group watch party, built on an injected [api] session. The host creates
 * the room, and members join by its six-letter code.
 */
class PartyApi(private val api: AccountApi) {

    /** Whether a signed-in account is available. */
    val signedIn: Boolean get() = api.signedIn

    /** The account's display name, sent as `name` when starting a party. */
    val username: String? get() = api.username

    /** Starts a party for [mediaId] at [positionMs]/[playing]; the server mints the room code. */
    suspend fun create(
        mediaId: String, episodeId: String?, positionMs: Long, playing: Boolean,
    ): ApiResult<PartyRoom> {
        val body = buildJsonObject {
            put("mediaId", mediaId)
            // A null episode is sent as an explicit JSON null rather than leaving the key out.
            put("episodeId", episodeId?.let(::JsonPrimitive) ?: JsonNull)
            put("positionMs", positionMs.coerceAtLeast(0L))
            put("playing", playing)
            // The name is added only when it is non-null and not blank.
            username?.takeIf { it.isNotBlank() }?.let { put("name", it) }
        }
        // No fallback code is given here, so the reply itself must carry "code" or the result
        // becomes a bad_response error.
        return api.request("POST", "/api/party", body).toRoom(null)
    }

    /** Fetches the room's current shared state. */
    suspend fun get(code: String): ApiResult<PartyRoom> {
        val c = PartyLogic.normalizeCode(code) ?: return ApiResult.Err("bad_request", "Watch party codes are six letters.", 400)
        // The normalized code doubles as the fallback when the reply has no "code" field.
        return api.request("GET", "/api/party/$c").toRoom(c)
    }

    /** Publishes [positionMs]/[playing] to the room. */
    suspend fun update(code: String, positionMs: Long, playing: Boolean): ApiResult<PartyRoom> {
        val c = PartyLogic.normalizeCode(code) ?: return ApiResult.Err("bad_request", "Watch party codes are six letters.", 400)
        val body = buildJsonObject {
            put("positionMs", positionMs.coerceAtLeast(0L))
            put("playing", playing)
        }
        return api.request("PUT", "/api/party/$c", body).toRoom(c)
    }

    /** Joins a room by [code] and returns the current shared state. */
    suspend fun join(code: String): ApiResult<PartyRoom> {
        val c = PartyLogic.normalizeCode(code) ?: return ApiResult.Err("bad_request", "Watch party codes are six letters.", 400)
        // An empty JSON object is sent as the body.
        return api.request("POST", "/api/party/$c/join", buildJsonObject { }).toRoom(c)
    }

    /** Leaves the room. */
    suspend fun leave(code: String): ApiResult<Unit> = withCode(code) { c ->
        api.request("POST", "/api/party/$c/leave", buildJsonObject { }).done()
    }

    /** Ends the room. */
    suspend fun end(code: String): ApiResult<Unit> = withCode(code) { c ->
        api.request("DELETE", "/api/party/$c").done()
    }

    // --- Helpers ---------------------------------------------------------------------------

    private inline fun <T> withCode(code: String, call: (String) -> ApiResult<T>): ApiResult<T> {
        val c = PartyLogic.normalizeCode(code) ?: return ApiResult.Err("bad_request", "Watch party codes are six letters.", 400)
        return call(c)
    }

    /**
     * Drops the reply body and keeps only success or the original error.
     */
    private fun ApiResult<JsonElement>.done(): ApiResult<Unit> = when (this) { is ApiResult.Err -> this; is ApiResult.Ok -> ApiResult.Ok(Unit) }

    private fun ApiResult<JsonElement>.toRoom(fallbackCode: String?): ApiResult<PartyRoom> {
        if (this is ApiResult.Err) return this
        val obj = (this as ApiResult.Ok).value as? JsonObject
        val code = obj?.str("code") ?: fallbackCode
        val state = parseState(obj?.get("state"))
        // Status 200 marks a request that went through but whose body could not be read as a room.
        if (obj == null || code == null || state == null) return ApiResult.Err("bad_response", "The watch party server sent an unexpected response.", 200)
        // A missing or non-numeric "rev" becomes 0.
        return ApiResult.Ok(PartyRoom(code, obj.lng("rev") ?: 0L, state, memberCount(obj)))
    }
}

/**
 * Returns null unless the element is an object with a string-valued mediaId. Other fields fall
 * back to defaults: a negative positionMs such as -500 becomes 0, and a missing "playing" becomes
 * false.
 */
fun parseState(el: JsonElement?): PartyPlaybackState? {
    val obj = el as? JsonObject ?: return null
    val mediaId = obj.str("mediaId") ?: return null
    return PartyPlaybackState(
        mediaId = mediaId,
        episodeId = obj.str("episodeId"),
        positionMs = (obj.lng("positionMs") ?: 0L).coerceAtLeast(0L),
        playing = obj.bool("playing") ?: false,
        updatedAt = obj.lng("updatedAt"),
        hostName = obj.str("hostName"),
    )
}

/**
 * JSON null is a JsonPrimitive too, so it is mapped to null explicitly. Arrays and objects also
 * give null.
 */
private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.let { if (it is JsonNull) null else it.contentOrNull }
private fun JsonObject.lng(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

/** Accepts either a server-provided member count or a JSON array of members. */
private fun memberCount(obj: JsonObject): Int = obj["members"].let {
    // For example, members [a, b, c] gives 3, members 4 gives 4, and a missing key or a
    // non-numeric value gives 0.
    when (it) {
        is JsonArray -> it.size
        is JsonPrimitive -> it.intOrNull ?: 0
        else -> 0
    }
}
