package com.lorverix.app.domain.model

/** True when [id] matches a resource id-prefix rule: empty = any, else it must start with a prefix. */
fun idMatchesPrefixes(prefixes: List<String>, id: String): Boolean =
    prefixes.isEmpty() || prefixes.any(id::startsWith)

/**
 * True when this manifest declares serving [resource] for a title of [type] (asking for
 * [id], or any id when [id] is null).
 *
 * A resource entry's own non-empty `types` / `idPrefixes` override the manifest-level
 * lists; an entry without them inherits the manifest-level ones.
 */
fun Manifest.declares(resource: String, type: String, id: String?): Boolean = resources.any { entry ->
    if (!entry.name.equals(resource, ignoreCase = true)) return@any false
    // An empty entry list is treated like an absent one and inherits the manifest list. If that is
    // also empty, every type matches.
    val types = entry.types?.takeIf { it.isNotEmpty() } ?: this.types
    val prefixes = entry.idPrefixes?.takeIf { it.isNotEmpty() } ?: idPrefixes
    (types.isEmpty() || types.any { it.equals(type, ignoreCase = true) }) &&
        (id == null || idMatchesPrefixes(prefixes, id))
}

/** True when any resource entry is named [resource], regardless of type/prefix scope. */
fun Manifest.declaresAny(resource: String): Boolean =
    resources.any { it.name.equals(resource, ignoreCase = true) }

/**
 * The add-on's catalogs that can actually be fetched.
 *
 * When the manifest declares a `resources` block WITHOUT `"catalog"`, the add-on does
 * not serve catalogs whatever it declared in `catalogs`, so none are surfaced.
 * An absent `resources` block keeps `catalogs` authoritative.
 */
val Manifest.usableCatalogs: List<ManifestCatalog>
    get() = if (resources.isEmpty() || declaresAny("catalog")) catalogs else emptyList()

/** True when the manifest has at least one usable catalog. */
val Manifest.providesCatalogs: Boolean get() = usableCatalogs.isNotEmpty()

/** True when the manifest declares `stream`. Type/idPrefix scope is checked per-call. */
val Manifest.providesStreams: Boolean get() = declaresAny("stream")

/** True when the manifest declares `subtitles`. Type/idPrefix scope is checked per-call. */
val Manifest.providesSubtitles: Boolean get() = declaresAny("subtitles")

/** True when the manifest declares `meta`. */
val Manifest.providesMeta: Boolean get() = declaresAny("meta")

/** The catalog's [CatalogExtra] entry for [name], if modeled. */
private fun ManifestCatalog.extraDef(name: String): CatalogExtra? = extra.firstOrNull { it.name == name }

/** Display label for a catalog row: its name, falling back to its id. */
val ManifestCatalog.displayName: String get() = name.ifBlank { id }

/**
 * Every extra name this catalog accepts — modeled and unmodeled both, since an add-on
 * may advertise an option in `extraSupported`/`extraRequired` without typing it.
 */
val ManifestCatalog.supportedExtras: Set<String>
    get() = extra.map { it.name }.toSet() + extraSupported + extraRequired

/** Every extra the catalog demands a value for, across both declaration styles. */
val ManifestCatalog.requiredExtras: Set<String>
    get() = extra.filter { it.isRequired }.map { it.name }.toSet() + extraRequired

/**
 * These check names only, so an extra counts whether it comes from `extra`, `extraSupported` or
 * `extraRequired`.
 */
val ManifestCatalog.supportsSearch: Boolean get() = "search" in supportedExtras
val ManifestCatalog.supportsSkip: Boolean get() = "skip" in supportedExtras
val ManifestCatalog.supportsGenre: Boolean get() = "genre" in supportedExtras
val ManifestCatalog.searchRequired: Boolean get() = "search" in requiredExtras
val ManifestCatalog.genreRequired: Boolean get() = "genre" in requiredExtras

/** Genre option values, preferring the typed extra, falling back to legacy `genres`. */
val ManifestCatalog.genreOptions: List<String>
    get() = extraDef("genre")?.options?.takeIf { it.isNotEmpty() } ?: genres

/** Allowed option values for [extraName] (empty when the extra is modeled without an enumeration). */
fun ManifestCatalog.optionsFor(extraName: String): List<String> = extraDef(extraName)?.options.orEmpty()

/**
 * How a catalog can still be browsed when nothing is demanded of the user: a default
 * for every required extra, or null when `search` must be typed or any required extra
 * lacks the options to build a default. `skip` needs no default. [provided] names
 * extras the caller already supplies by other means.
 */
fun ManifestCatalog.requiredExtraDefaults(
    provided: Set<String> = emptySet(),
): Map<String, String>? {
    val defaults = mutableMapOf<String, String>()
    for (name in requiredExtras) {
        // Checked before the `when`, so a caller that supplies `search` itself no longer makes the
        // catalog unbrowsable.
        if (name in provided) continue
        val default = when (name) {
            "search" -> return null
            "skip" -> continue
            "genre" -> genreOptions.firstOrNull() ?: return null
            else -> optionsFor(name).firstOrNull() ?: return null
        }
        defaults[name] = default
    }
    // No required extras gives an empty map, not null, so such a catalog counts as home-eligible.
    // Example: required {genre, skip}, genre options ["Action", "Drama"] gives {genre=Action}.
    return defaults
}

/**
 * Whether this catalog can be loaded without user input: true when it has no required
 * extras, or when every required extra has a default value.
 */
fun ManifestCatalog.isHomeEligible(): Boolean = requiredExtraDefaults() != null

/** True when the catalog is not search-gated but still needs the user to choose something to load. */
val ManifestCatalog.needsInput: Boolean
    get() = !searchRequired && requiredExtraDefaults() == null

/** True when the manifest declares itself adult-rated (per `behaviorHints.adult`). */
fun Manifest.isAdult(): Boolean = behaviorHints.adult

/**
 * Stable, human-facing summary of which resource kinds this add-on implements,
 * lowercased and without duplicates.
 */
val Manifest.providedResourceNames: List<String>
    get() {
        val fromResources = resources.map { it.name.lowercase() }
        // This reads raw `catalogs`, not [usableCatalogs]. "catalog" is listed even when
        // `resources` omits it.
        val catalogs = if (this.catalogs.isNotEmpty()) listOf("catalog") else emptyList()
        // Lowercasing first lets "Catalog" and "catalog" collapse into one name. Resource order is
        // kept, with a bare "catalog" appended last.
        return (fromResources + catalogs).distinct()
    }

/**
 * Returns a short explanatory sentence when this add-on has no home-eligible usable
 * catalog, or null when it has one.
 */
val Manifest.noBrowsableCatalogsNotice: String?
    get() {
        // No [provided] set is passed here, so a catalog that requires `search` always counts as
        // not browsable.
        if (usableCatalogs.any { it.isHomeEligible() }) return null
        // When `catalog` is the only kind, this is empty and the sentence has no "; it provides"
        // suffix.
        val others = providedResourceNames.filter { it != "catalog" }.joinToString(", ")
        return "This add-on has no browsable catalogs" +
            (if (others.isNotEmpty()) "; it provides: $others" else "")
    }
