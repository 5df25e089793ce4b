package com.lorverix.app.domain.plugins

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Parses a repository manifest in either of two shapes, normalizing both into the same [PluginRepoManifest]
 * of [PluginInfo] entries (each carrying its resolved [PluginInfo.scriptUrl]).
 *
 * cito shape (`{id, name, plugins:[{id,...,scriptUrl or script, types, permissions}]}`) — used verbatim.
 *
 * Sekai shape (`scrapers[]`) — field mapping:
 *  - id: derived from the manifest URL when the manifest has none (e.g. `raw.githubusercontent.com/user/repo`)
 *  - plugin `id`     = `id`, or `filename` minus folder and extension (`filename:"example.js"` → `id:"example"`)
 *  - plugin `name`   = `name`
 *  - plugin `types`  = `supportedTypes`, lowercased
 *  - plugin `scriptUrl` = the resolved `filename`
 *  - plugin `permissions` = []
 * Script references may be relative to the manifest URL — every one goes through [resolve].
 */
object PluginManifestParser {

    /** Ignore unknown/extra keys so either shape of manifest fits. */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Cap on the number of plugins kept from one manifest. */
    const val MAX_PLUGINS = 200

    fun parse(manifestUrl: String, body: String): Result<PluginRepoManifest> {
        val root = try {
            json.parseToJsonElement(body)
        } catch (e: Exception) {
            // Every parse failure becomes the same message; the underlying exception is not kept.
            return Result.failure(IllegalArgumentException("The repository did not return valid JSON."))
        }
        val obj = root as? JsonObject
            ?: return Result.failure(IllegalArgumentException("The repository manifest should be a JSON object."))

        // Shape detection only decides whether a missing repo id may be derived; both arrays are
        // always parsed whichever shape matches.
        val isSekaiShape = obj["scrapers"] is JsonArray
        // Repo identity: name is required. id falls back to a URL-derived one for the Sekai shape.
        val name = obj.str("name")?.takeIf { it.isNotBlank() }
        val id = obj.str("id")?.takeIf { it.isNotBlank() } ?: if (isSekaiShape) deriveId(manifestUrl) else null
        if (name == null || id == null) {
            return Result.failure(IllegalArgumentException("The manifest is missing an id or a name."))
        }

        val cito = (obj["plugins"] as? JsonArray).orEmpty().mapNotNull { parsePlugin(manifestUrl, it) }
        val sekai = (obj["scrapers"] as? JsonArray).orEmpty().mapNotNull { parseScraper(manifestUrl, it) }
        // plugins[] entries come first, so on an id clash the plugins[] entry wins over a
        // scrapers[] one. Duplicates are removed before the cap, so up to 200 distinct ids are
        // kept.
        val plugins = (cito + sekai).distinctBy { it.id }.take(MAX_PLUGINS)

        return Result.success(
            PluginRepoManifest(
                id = id,
                name = name,
                version = obj.str("version").orEmpty(),
                description = obj.str("description").orEmpty(),
                author = obj.str("author"),
                plugins = plugins,
            ),
        )
    }

    // -- per-plugin parsers ---------------------------------------------------------------------------------

    /** `plugins[]` entry. */
    private fun parsePlugin(manifestUrl: String, el: JsonElement): PluginInfo? {
        val o = el as? JsonObject ?: return null
        val id = o.str("id")?.takeIf { it.isNotBlank() } ?: return null
        // scriptUrl takes precedence over script. If scriptUrl is present but does not resolve,
        // the entry is dropped rather than falling back to script.
        val scriptRef = o.str("scriptUrl") ?: o.str("script") ?: return null
        val scriptUrl = resolve(manifestUrl, scriptRef) ?: return null
        val types = o.strings("types")
        return PluginInfo(
            id = id,
            name = o.str("name")?.takeIf { it.isNotBlank() } ?: id,
            version = o.str("version").orEmpty(),
            description = o.str("description").orEmpty(),
            scriptUrl = scriptUrl,
            types = types,
            permissions = o.strings("permissions").distinct(),
        )
    }

    /** Sekai `scrapers[]` entry mapped to the uniform [PluginInfo]. */
    private fun parseScraper(manifestUrl: String, el: JsonElement): PluginInfo? {
        val o = el as? JsonObject ?: return null
        val filename = o.str("filename")?.takeIf { it.isNotBlank() } ?: return null
        val scriptUrl = resolve(manifestUrl, filename) ?: return null
        val id = o.str("id")?.takeIf { it.isNotBlank() }
            ?: filename.substringAfterLast('/').substringBeforeLast('.').ifBlank { return null }
        val desc = o.str("description").orEmpty()
        val author = o.str("author")?.takeIf { it.isNotBlank() }
        // "Fast" by A gives "Fast (by A)", blank by A gives "By A", and "Fast" with no author
        // stays "Fast".
        val descFull = when {
            author != null && desc.isNotBlank() -> "$desc (by $author)"
            desc.isBlank() -> if (author != null) "By $author" else ""
            else -> desc
        }
        // Lowercasing happens before distinct, so "Movie" and "movie" collapse into one type.
        val types = o.strings("supportedTypes").map { it.lowercase() }.distinct()
        return PluginInfo(
            id = id,
            name = o.str("name")?.takeIf { it.isNotBlank() } ?: id,
            version = o.str("version").orEmpty(),
            description = descFull,
            scriptUrl = scriptUrl,
            types = types,
            permissions = emptyList(),
        )
    }

    // -- internals ------------------------------------------------------------------------------------------

    /** Repo id fallback: `host` + the repo's path segments (`raw.githubusercontent.com/user/repo`). */
    internal fun deriveId(manifestUrl: String): String? = try {
        val uri = URI(manifestUrl)
        val segs = uri.path.orEmpty().split('/').filter { it.isNotBlank() }
        // Path "/user/repo/main/x.json" keeps "user/repo" on GitHub hosts; elsewhere it keeps
        // "user/repo/main".
        val first2 = if (uri.host?.endsWith("githubusercontent.com") == true || uri.host == "github.com") {
            segs.take(2)                      // user/repo on GitHub
        } else segs.dropLast(1)               // generic: drop the manifest filename
        // A URI without a host yields null, which fails the whole parse for a Sekai manifest
        // without an id.
        listOf(uri.host).plus(first2).filterNot { it.isNullOrBlank() }.joinToString("/")
            .takeIf { uri.host != null }
    } catch (e: Exception) { null }

    /**
     * Resolve a possibly-relative [ref] against the manifest [base] URL. Returns null for anything that
     * isn't an absolute http(s) URL after resolution, so a malformed/hostile field can never reach the loader.
     */
    internal fun resolve(base: String, ref: String): String? = try {
        // A malformed base or ref throws and is caught as null; an absolute ref ignores the base
        // entirely.
        val resolved = URI(base).resolve(ref.trim())
        // The scheme is lowercased so "HTTPS" passes. The host check rejects schemeless or
        // hostless results such as file paths.
        if (resolved.scheme?.lowercase() in setOf("http", "https") && !resolved.host.isNullOrEmpty()) {
            resolved.toString()
        } else null
    } catch (e: Exception) { null }

    /**
     * Only JSON strings count, so "version": 2 reads as null.
     */
    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Non-string and blank items are dropped, and the rest are trimmed.
     */
    private fun JsonObject.strings(k: String): List<String> =
        (this[k] as? JsonArray).orEmpty().mapNotNull {
            (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull?.trim()?.takeIf { c -> c.isNotEmpty() }
        }
}
