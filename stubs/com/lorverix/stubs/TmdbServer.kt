// Stands in for TMDB's find endpoint (data/plugins/TmdbResolver): GET /3/find/{imdbId}?external_source=imdb_id
// answers movie_results / tv_results from stubs/data/tmdb.json, for a key listed there sent as ?api_key= or as
// "Authorization: Bearer"; any other key gets TMDB's 401.
package com.lorverix.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class TmdbServer : StandIn() {
    private val data = StubData.json("tmdb.json")
    private val keys = data["keys"].strings().toSet()

    /** The URL TmdbResolver takes as its base. */
    val apiUrl get() = "$url/3"

    override fun handle(call: Call): Reply? {
        if (call.raw.size != 3 || call.seg(0) != "3" || call.seg(1) != "find") return null
        val key = call.query["api_key"] ?: call.header("Authorization")?.removePrefix("Bearer ")
        if (key !in keys) return json(buildJsonObject {
            put("status_code", 7); put("status_message", "Invalid API key: You must be granted a valid key."); put("success", false)
        }, 401)
        if (call.query["external_source"] != "imdb_id") return json(buildJsonObject { put("status_code", 22); put("success", false) }, 400)
        val found = data["titles"]!!.jsonArray.map { it.jsonObject }.filter { it.s("imdb") == call.seg(2) }
        fun results(type: String) = JsonArray(found.filter { it.s("type") == type }.map { t ->
            buildJsonObject {
                put("id", t.i("tmdb"))
                put(if (type == "movie") "title" else "name", t.s("title"))
                put("media_type", type)
            }
        })
        return json(buildJsonObject {
            put("movie_results", results("movie"))
            put("person_results", JsonArray(emptyList()))
            put("tv_results", results("tv"))
        })
    }
}
