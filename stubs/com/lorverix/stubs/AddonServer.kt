// Stands in for addon servers: the addon protocol that data/remote/AddonClient + AddonUrls speak (manifest,
// catalog with genre/skip/search and other extras, meta, stream, subtitles). Each stubs/data/addons/<key>.json is
// one addon, installed from "{url}/<key>/manifest.json". Series episodes are dated from today (computed on each
// request), so the calendar has recent and upcoming ones. Also serves what the answers point at: /media/tone.wav
// (written here), /media/<name>.srt (stubs/data/media; any other media name 404s), with Range and faults for
// download tests (see [media]), and generated /img/ posters.
package com.lorverix.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AddonServer : StandIn() {
    /** Addon files by key, with "{url}" in their strings pointing at this server. */
    private val addons: Map<String, JsonObject> = StubData.file("addons").listFiles { f -> f.name.endsWith(".json") }!!
        .associate { it.name.removeSuffix(".json") to Json.parseToJsonElement(it.readText().replace("{url}", url)).jsonObject }

    val keys: Set<String> get() = addons.keys
    /** While true every catalog request answers 503, as an addon that is down does (failed rows, Retry). */
    @Volatile var failCatalogs = false
    fun manifestUrl(key: String) = "$url/$key/manifest.json"

    override fun handle(call: Call): Reply? {
        val first = call.seg(0) ?: return null
        if (first == "media") return media(call, call.seg(1) ?: return null)
        if (first == "img" && call.raw.size == 3) return image(call.seg(1)!!, call.seg(2)!!)
        val addon = addons[first] ?: return null
        if (call.raw.size == 2 && call.seg(1) == "manifest.json") return json(clean(addon["manifest"]!!))
        // {key}/{resource}/{type}/{id}[/{extras}].json
        if (call.raw.size !in 4..5 || !call.raw.last().endsWith(".json")) return null
        val parts = call.raw.drop(3).toMutableList().apply { this[lastIndex] = last().removeSuffix(".json") }
        val type = call.seg(2)!!
        val id = decode(parts[0])
        val extras = parts.getOrNull(1)?.let(::pairs).orEmpty()
        return when (call.seg(1)) {
            "catalog" -> if (failCatalogs) err(503, "unavailable", "Catalogs are down.") else catalog(addon, type, id, extras)
            "meta" -> find(addon, type, id)?.let { json(buildJsonObject { put("meta", meta(it)) }) }
            "stream" -> streams(addon, type, id)
            "subtitles" -> find(addon, type, id.substringBefore(':'))?.let {
                json(buildJsonObject { put("subtitles", fill(addon["subtitles"] ?: JsonArray(emptyList()), it, id)) })
            }
            else -> null
        }
    }

    private fun metas(addon: JsonObject) = addon["metas"]!!.jsonArray.map { it.jsonObject }
    private fun find(addon: JsonObject, type: String, id: String) = metas(addon).firstOrNull { it.s("id") == id && it.s("type") == type }

    private fun catalog(addon: JsonObject, type: String, id: String, extras: Map<String, String>): Reply? {
        val def = addon["manifest"]!!.jsonObject["catalogs"]!!.jsonArray.map { it.jsonObject }
            .firstOrNull { it.s("type") == type && it.s("id") == id } ?: return null
        var items = metas(addon).filter { it.s("type") == type && (it["_catalogs"]?.jsonArray?.any { c -> c.s() == id } ?: true) }
        if (def.s("_sort") == "year") items = items.sortedByDescending { it.s("year") ?: it.s("releaseInfo") }
        // Every extra but skip/search filters on the title's field of that name or its plural (genre → genres).
        for ((k, v) in extras) {
            if (k == "skip" || k == "search") continue
            items = items.filter { m -> (m[k] ?: m[k + "s"]).strings().any { it.equals(v, ignoreCase = true) } }
        }
        extras["search"]?.let { q ->
            val words = q.lowercase().split(' ').filter { it.isNotBlank() }
            items = items.filter { m -> words.all { w -> m.s("name")!!.lowercase().contains(w) } }
        }
        val pageSize = addon["pageSize"]?.jsonPrimitive?.int ?: 100
        val skip = extras["skip"]?.toIntOrNull() ?: 0
        val page = items.drop(skip).take(pageSize).map { m ->
            // A catalog item is the title's preview: its meta without episodes.
            JsonObject(meta(m).filterKeys { it != "videos" })
        }
        return json(buildJsonObject { put("metas", JsonArray(page)) })
    }

    /** The full meta: data less the stand-in's own keys, default art, and episodes dated from today. */
    private fun meta(m: JsonObject): JsonObject {
        val id = m.s("id")!!
        val out = clean(m).jsonObject.toMutableMap()
        out.putIfAbsent("poster", JsonPrimitive("$url/img/poster/$id.png"))
        out.putIfAbsent("background", JsonPrimitive("$url/img/background/$id.png"))
        out["genre"] = m["genres"] ?: JsonArray(emptyList())
        val seasons = m["_seasons"]?.jsonArray ?: return JsonObject(out)
        val today = today()
        val videos = seasons.flatMap { s ->
            val o = s.jsonObject
            val season = o.i("season")
            val titles = o["titles"].strings()
            (1..o.i("episodes")).map { e ->
                val day = today + o.i("firstDay") + (e - 1) * o.i("every")
                buildJsonObject {
                    put("id", "$id:$season:$e")
                    put("season", season)
                    put("episode", e)
                    put("title", titles.getOrNull(e - 1) ?: "Episode $e")
                    put("overview", "${m.s("name")}, season $season, episode $e.")
                    put("released", LocalDate.ofEpochDay(day).toString() + "T00:00:00.000Z")
                    put("thumbnail", "$url/img/background/$id-$season-$e.png")
                }
            }
        }
        out["videos"] = JsonArray(videos)
        out["behaviorHints"] = buildJsonObject {
            put("hasScheduledVideos", videos.any { LocalDate.parse(it.s("released")!!.take(10)).toEpochDay() > today })
        }
        return JsonObject(out)
    }

    private fun streams(addon: JsonObject, type: String, videoId: String): Reply? {
        val m = find(addon, type, videoId.substringBefore(':')) ?: return null
        return json(buildJsonObject { put("streams", fill(addon["streams"]!!, m, videoId)) })
    }

    /** The addon's templates for this title: "{title}" and "{id}" filled in, "media" turned into this server's URL. */
    private fun fill(templates: JsonElement, m: JsonObject, videoId: String): JsonArray {
        val episode = videoId.split(':').takeIf { it.size == 3 }?.let { " S%02dE%02d".format(it[1].toInt(), it[2].toInt()) }.orEmpty()
        val text = templates.toString().replace("{title}", m.s("name") + episode).replace("{id}", videoId)
        return buildJsonArray {
            Json.parseToJsonElement(text).jsonArray.forEach { t ->
                val o = t.jsonObject.toMutableMap()
                o.remove("media")?.let { o["url"] = JsonPrimitive("$url/media/${it.s()}") }
                add(JsonObject(o))
            }
        }
    }

    // ---- media ----------------------------------------------------------------------------------

    /** [secs] seconds of a 440 Hz tone, 8 kHz 16-bit mono PCM WAV: tone.wav is two, `?secs=N` asks for N (≤ 900). */
    private fun wav(secs: Int): ByteArray = tones.getOrPut(secs) {
        val rate = 8000
        val samples = rate * secs
        ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
            repeat(samples) { putShort((sin(2 * PI * 440 * it / rate) * 8000).toInt().toShort()) }
        }.array()
    }
    private val tones = ConcurrentHashMap<Int, ByteArray>()

    private fun media(call: Call, name: String): Reply? {
        val (bytes, type) = when {
            name == "tone.wav" -> wav(call.query["secs"]?.toIntOrNull()?.coerceIn(1, 900) ?: 2) to "audio/wav"
            name.endsWith(".srt") -> StubData.file("media/$name").takeIf { it.isFile }?.readBytes()?.to("application/x-subrip") ?: return null
            else -> return null
        }
        // Range "bytes=N-" / "bytes=N-M" gets 206 with the slice (resumed downloads, players that seek).
        // Faults for download tests: ?norange ignores Range, ?chunked sends no length, ?cut=K drops the
        // connection after K bytes of what it sends.
        val q = call.query
        val reply = Regex("bytes=(\\d+)-(\\d*)").matchEntire(call.header("Range").orEmpty())?.takeIf { "norange" !in q }
            ?.let { range ->
                val from = range.groupValues[1].toInt()
                val to = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
                if (from > to) return Reply(416, ByteArray(0), type, listOf("Content-Range" to "bytes */${bytes.size}"))
                Reply(206, bytes.copyOfRange(from, to + 1), type, listOf("Content-Range" to "bytes $from-$to/${bytes.size}", "Accept-Ranges" to "bytes"))
            } ?: Reply(200, bytes, type, listOf("Accept-Ranges" to "bytes"))
        return reply.copy(chunked = "chunked" in q, cutAfter = q["cut"]?.toIntOrNull())
    }

    private val images = ConcurrentHashMap<String, ByteArray>()

    /** A plain PNG in a colour taken from the name: 2:3 posters, 16:9 backgrounds. */
    private fun image(kind: String, name: String): Reply {
        val png = images.getOrPut("$kind/$name") {
            val (w, h) = if (kind == "poster") 120 to 180 else 320 to 180
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val hue = (name.hashCode() and 0xFFFF) / 65535f
            img.createGraphics().apply {
                paint = java.awt.GradientPaint(0f, 0f, Color.getHSBColor(hue, 0.55f, 0.75f), w.toFloat(), h.toFloat(), Color.getHSBColor(hue, 0.7f, 0.25f))
                fillRect(0, 0, w, h)
                dispose()
            }
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
        return Reply(200, png, "image/png", listOf("Cache-Control" to "max-age=86400"))
    }

    /** The epoch day of today where the app runs (the app dates episodes by the local calendar day). */
    private fun today(): Long {
        val now = System.currentTimeMillis()
        return Math.floorDiv(now + TimeZone.getDefault().getOffset(now), 86_400_000L)
    }
}

/** Drops the stand-in's own keys (those starting with "_") at every level. */
internal fun clean(el: JsonElement): JsonElement = when (el) {
    is JsonObject -> JsonObject(el.filterKeys { !it.startsWith("_") }.mapValues { clean(it.value) })
    is JsonArray -> JsonArray(el.map(::clean))
    else -> el
}

internal fun JsonElement.s(): String? = (this as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.s(k: String): String? = this[k]?.s()
internal fun JsonObject.i(k: String): Int = this[k]!!.jsonPrimitive.int
internal fun JsonElement?.strings(): List<String> = when (this) {
    is JsonArray -> mapNotNull { it.s() }
    is JsonPrimitive -> listOfNotNull(s())
    else -> emptyList()
}
