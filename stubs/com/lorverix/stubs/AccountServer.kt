// Stands in for the account/sync server (data/account/AccountApi, data/sync/SyncManager) and the watch-party
// rooms on the same server and session (data/party/PartyApi): one in-memory process. Sessions ride on the
// lorverix_sid cookie; errors come as {error, message} with the codes AccountApi words.
package com.lorverix.stubs

import java.security.SecureRandom
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class AccountServer : StandIn() {
    private class Account(val password: String) {
        var sources: JsonElement = JsonArray(emptyList())
        var settings: JsonElement = JsonObject(emptyMap())
        /** Library items as the app sent them, by the id it sends under the key "". */
        val library = LinkedHashMap<String, JsonObject>()
        /** Progress rows by mediaId + episodeId; the later updatedAt wins. */
        val progress = LinkedHashMap<String, JsonObject>()
    }

    private class Room(val code: String, val host: String, var state: JsonObject) {
        var rev = 1L
        val members = linkedSetOf(host)
    }

    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>()
    private val failedLogins = HashMap<String, Int>()
    private val rooms = HashMap<String, Room>()
    private val random = SecureRandom()

    /** Maximum failed logins per username before rate_limited. */
    var loginAttempts = 5

    /** Forgets every account, session and room. */
    @Synchronized fun reset() {
        accounts.clear(); sessions.clear(); failedLogins.clear(); rooms.clear(); loginAttempts = 5
    }

    /** For tests: an account made as sign-up would, and what the server holds for one (as GET /api/sync/state). */
    @Synchronized fun addAccount(name: String, password: String) { accounts[name] = Account(password) }
    @Synchronized fun state(name: String): JsonObject? = accounts[name]?.let(::stateJson)

    private fun stateJson(a: Account) = buildJsonObject {
        put("sources", a.sources)
        put("library", JsonArray(a.library.values.toList()))
        put("progress", JsonArray(a.progress.values.toList()))
        put("settings", a.settings)
        put("serverTime", System.currentTimeMillis())
    }

    @Synchronized override fun handle(call: Call): Reply? {
        val path = call.raw.joinToString("/")
        val user = call.cookie(COOKIE)?.let { sessions[it] }
        when ("${call.method} $path") {
            "POST api/auth/signup" -> return signUp(call.json())
            "POST api/auth/login" -> return logIn(call.json())
            "POST api/auth/logout" -> {
                call.cookie(COOKIE)?.let { sessions.remove(it) }
                return json(JsonObject(emptyMap()), headers = listOf("Set-Cookie" to "$COOKIE=; Path=/; Max-Age=0"))
            }
        }
        if (user == null) return err(401, "unauthenticated", "Sign in first.")
        val account = accounts.getValue(user)
        val body = call.json()
        return when ("${call.method} $path") {
            "GET api/auth/me" -> json(userJson(user))
            "GET api/sync/state" -> json(stateJson(account))
            "PUT api/sync/sources" -> body["sources"].let {
                if (it !is JsonArray || it.size > 100) return err(400, "bad_request", "sources must be a list of at most 100.")
                account.sources = it; ok()
            }
            "PUT api/sync/settings" -> body["settings"].let {
                if (it !is JsonObject) return err(400, "bad_request", "settings must be an object.")
                account.settings = it; ok()
            }
            "POST api/sync/library" -> {
                body["add"]?.jsonArray?.forEach { el ->
                    val item = el.jsonObject
                    val id = item.s("") ?: return err(400, "bad_request", "Library items need an id.")
                    account.library[id] = JsonObject(item + ("addedAt" to (item["addedAt"] ?: JsonPrimitive(Instant.ofEpochMilli(System.currentTimeMillis()).toString()))))
                }
                body["remove"]?.jsonArray?.forEach { account.library.remove(it.s()) }
                ok()
            }
            "POST api/sync/progress" -> {
                body["items"]?.jsonArray?.forEach { el ->
                    val p = el.jsonObject
                    val key = "${p.s("mediaId")}|${p.s("episodeId")}"
                    val old = account.progress[key]?.get("updatedAt")?.let { (it as JsonPrimitive).longOrNull } ?: Long.MIN_VALUE
                    if (((p["updatedAt"] as? JsonPrimitive)?.longOrNull ?: 0L) >= old) account.progress[key] = p
                }
                ok()
            }
            else -> party(call, user, body)
        }
    }

    private fun signUp(body: JsonObject): Reply {
        val name = body.s("username").orEmpty()
        val password = body.s("password").orEmpty()
        if (!Regex("[A-Za-z0-9_]{3,24}").matches(name)) return err(400, "invalid_username", "Bad username.")
        if (password.length !in 8..128) return err(400, "invalid_password", "Bad password.")
        if (accounts.keys.any { it.equals(name, ignoreCase = true) }) return err(409, "username_taken", "Taken.")
        accounts[name] = Account(password)
        return startSession(name)
    }

    private fun logIn(body: JsonObject): Reply {
        val name = body.s("username").orEmpty()
        if ((failedLogins[name] ?: 0) >= loginAttempts) return err(429, "rate_limited", "Slow down.", listOf("Retry-After" to "60"))
        if (accounts[name]?.password != body.s("password")) {
            failedLogins[name] = (failedLogins[name] ?: 0) + 1
            return err(401, "invalid_credentials", "Wrong username or password.")
        }
        failedLogins.remove(name)
        return startSession(name)
    }

    private fun startSession(name: String): Reply {
        val sid = ByteArray(18).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[sid] = name
        return json(userJson(name), headers = listOf("Set-Cookie" to "$COOKIE=$sid; Path=/; HttpOnly; SameSite=Lax"))
    }

    private fun userJson(name: String) = buildJsonObject { put("user", buildJsonObject { put("username", name) }) }
    private fun ok() = json(buildJsonObject { put("ok", true) })

    // ---- watch-party rooms: /api/party[/{CODE}[/join|/leave]] ------------------------------------

    private fun party(call: Call, user: String, body: JsonObject): Reply? {
        if (call.seg(0) != "api" || call.seg(1) != "party") return null
        if (call.raw.size == 2) {
            if (call.method != "POST") return null
            val mediaId = body.s("mediaId") ?: return err(400, "bad_request", "mediaId is required.")
            val code = generateSequence { (1..6).map { 'A' + random.nextInt(26) }.joinToString("") }.first { it !in rooms }
            val room = Room(code, user, buildJsonObject {
                put("mediaId", mediaId)
                put("episodeId", body["episodeId"] ?: JsonNull)
                put("positionMs", (body["positionMs"] as? JsonPrimitive)?.longOrNull ?: 0L)
                put("playing", (body["playing"] as? JsonPrimitive)?.booleanOrNull ?: false)
                put("updatedAt", System.currentTimeMillis())
                put("hostName", body.s("name") ?: user)
            })
            rooms[code] = room
            return roomJson(room)
        }
        val room = rooms[call.seg(2)] ?: return err(404, "not_found", "No watch party with that code.")
        return when ("${call.method} ${call.raw.drop(3).joinToString("/")}") {
            "GET " -> roomJson(room)
            "PUT " -> {
                if (room.host != user) return err(403, "forbidden", "Only the host can steer the party.")
                room.state = JsonObject(room.state + mapOf(
                    "positionMs" to (body["positionMs"] ?: room.state["positionMs"]!!),
                    "playing" to (body["playing"] ?: room.state["playing"]!!),
                    "updatedAt" to JsonPrimitive(System.currentTimeMillis()),
                ))
                room.rev++
                roomJson(room)
            }
            "DELETE " -> {
                if (room.host != user) return err(403, "forbidden", "Only the host can end the party.")
                rooms.remove(room.code); ok()
            }
            "POST join" -> { room.members += user; roomJson(room) }
            "POST leave" -> { room.members -= user; ok() }
            else -> null
        }
    }

    private fun roomJson(r: Room) = json(buildJsonObject {
        put("code", r.code)
        put("rev", r.rev)
        put("state", r.state)
        put("members", JsonArray(r.members.map(::JsonPrimitive)))
    })

    companion object {
        const val COOKIE = "lorverix_sid"
    }
}
