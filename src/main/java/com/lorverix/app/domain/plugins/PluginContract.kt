package com.lorverix.app.domain.plugins

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The host side of the getStreams contract.
 */
internal object PluginContract {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * The invocation call for a run. tmdbId and mediaType are passed as
     * JSON strings; season and episode arrive as numbers or undefined.
     */
    fun invocation(r: PluginRunRequest): String {
        // JsonPrimitive(...).toString() gives a quoted, escaped JSON string, so quotes in the id
        // stay inside the literal; 603 becomes "603".
        val tmdb = JsonPrimitive(r.tmdbId).toString()
        val type = JsonPrimitive(r.mediaType).toString()
        // A missing season or episode is written as the literal undefined, not null.
        val season = r.season?.toString() ?: "undefined"
        val episode = r.episode?.toString() ?: "undefined"
        return "__lorverixInvoke($tmdb, $type, $season, $episode);"
    }

    /**
     * Validate what a plugin returned against the getStreams contract.
     *
     * A plugin may return an array of streams, an object holding them under
     * "streams", or null. Each stream only needs a url that we allow;
     * everything else is optional and bounded.
     */
    fun parseResult(raw: String, pluginName: String): Result<List<PluginStream>> {
        val element = try {
            json.parseToJsonElement(raw)
        } catch (e: Exception) {
            return Result.failure(PluginRunException("The plugin returned something that is not JSON."))
        }

        val entries = when (element) {
            is JsonArray -> element
            is JsonObject -> element["streams"] as? JsonArray
            // A null return counts as success with no streams, not as a failure.
            JsonNull -> JsonArray(emptyList())
            else -> null
        } ?: return Result.failure(PluginRunException("getStreams must return an array of streams."))

        val streams = mutableListOf<PluginStream>()
        for (entry in entries) {
            // The cap is checked before adding, so at most MAX_STREAMS allowed streams are kept
            // and later entries are never examined.
            if (streams.size >= PluginLimits.MAX_STREAMS) break
            // Entries that are not objects or lack a usable url are skipped one by one; they never
            // fail the whole result.
            val obj = entry as? JsonObject ?: continue
            val url = obj.str("url", PluginUrlSafety.MAX_URL_LENGTH) ?: continue
            // A stream we would refuse to open is not worth showing. This
            // fails closed: a URL that is not allowed never reaches the caller.
            if (PluginUrlSafety.check(url) !is PluginUrlSafety.Verdict.Allowed) continue

            streams += PluginStream(
                name = obj.str("name", 200) ?: pluginName,
                title = obj.str("title", 500),
                url = url,
                quality = obj.str("quality", 40),
                headers = obj.headers(),
            )
        }
        return Result.success(streams)
    }

    private fun JsonObject.str(key: String, max: Int): String? {
        val primitive = this[key] as? JsonPrimitive ?: return null
        // Numbers are accepted as text, so quality 1080 becomes "1080" and 7.5 becomes "7.5";
        // booleans yield null.
        val raw = if (primitive.isString) primitive.contentOrNull
        else primitive.intOrNull?.toString() ?: primitive.doubleOrNull?.toString()
        // Trimming comes before the cut, and blank text counts as absent, so a blank name falls
        // back to pluginName.
        return raw?.trim()?.take(max)?.takeIf { it.isNotEmpty() }
    }

    /**
     * Header values arrive from untrusted script. Keep only sane string
     * pairs - no control characters or colons in keys, no newlines in
     * values, bounded counts.
     */
    private fun JsonObject.headers(): Map<String, String> {
        val headers = this["headers"] as? JsonObject ?: return emptyMap()
        return headers.entries.mapNotNull { (rawKey, value) ->
            val key = rawKey.trim().take(100)
            val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.take(2000)
            if (key.isEmpty() || text == null) return@mapNotNull null
            // A colon in a key would split the header line; control characters are refused for the
            // same reason.
            if (key.any { it.isISOControl() || it == ':' }) return@mapNotNull null
            if (text.any { it == '\n' || it == '\r' }) return@mapNotNull null
            key to text
        }.take(20).toMap()
    }
}
