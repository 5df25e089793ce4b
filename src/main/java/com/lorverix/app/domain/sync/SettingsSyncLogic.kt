/*
 * Reconciles five user settings between local state and a remote JSON object. merge combines local
 * values with the pulled object, keeping local values for dirty keys and taking valid remote
 * values for the rest. payload writes the dirty keys into a copy of the pulled object for pushing.
 * settle then folds the merged result into the live settings, keeping any key the user changed
 * while the round ran. Malformed or missing remote fields fall back to local instead of failing.
 */
package com.lorverix.app.domain.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

object SettingsSyncLogic {
    const val HOME_ORDER = "homeOrder"
    const val HIDDEN = "hiddenCatalogs"
    const val HERO = "hero"
    const val ACCENT = "accent"
    const val FONT_SCALE = "fontScale"

    private const val MAX_ORDER = 300
    private const val MAX_HIDDEN = 600

    val KEYS = setOf("homeOrder", "hiddenCatalogs", "hero", "accent", "fontScale")
    val ACCENTS = listOf("vermilion", "gold", "jade", "indigo")
    val FONT_SCALES = listOf("s", "m", "l")

    // —— lenient readers: never drop a peer's field (null = absent/invalid ⇒ keep local) ——
    fun parseHomeOrder(el: JsonElement?): List<String>? {
        // A non-array yields null so the caller keeps local order; ["a", 1, "a", "b"] becomes
        // ["a", "b"], with non-strings and repeats dropped, capped at 300.
        val arr = el as? JsonArray ?: return null
        return arr.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull }
            .distinct().take(MAX_ORDER)
    }

    fun parseHidden(el: JsonElement?): Map<String, Boolean>? {
        val obj = el as? JsonObject ?: return null
        val into = linkedMapOf<String, Boolean>()
        // Entries whose value is not a boolean are skipped. Once 600 are kept, later ones are
        // ignored, and iteration order is preserved.
        obj.forEach { (k, v) ->
            val b = (v as? JsonPrimitive)?.booleanOrNull
            if (b != null && into.size < MAX_HIDDEN) into[k] = b
        }
        return into
    }

    private fun str(el: JsonElement?, allowed: List<String>): String? {
        val s = (el as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: return null
        // Values outside the allowed list are treated as absent, so a peer's unknown accent leaves
        // the local one in place.
        return s.takeIf { it in allowed }
    }

    private fun <T> pick(dirty: Set<String>, k: String, local: T, remote: T?): T =
        if (k in dirty) local else (remote ?: local)

    fun merge(local: SyncedSettings, remote: JsonObject, dirty: Set<String>): SyncedSettings {
        val remoteOrder = parseHomeOrder(remote["homeOrder"])
        val remoteHidden = parseHidden(remote["hiddenCatalogs"])
        // For a dirty order, remote-only entries are appended after the local ones rather than
        // discarded.
        val order = if ("homeOrder" in dirty) mergeOrder(local.homeOrder, remoteOrder)
        else remoteOrder ?: local.homeOrder
        // Map addition lets local entries win per key while remote-only catalogs are still kept.
        val hidden = if ("hiddenCatalogs" in dirty) (remoteHidden ?: emptyMap()) + local.hiddenCatalogs
        else remoteHidden ?: local.hiddenCatalogs
        return SyncedSettings(
            order,
            hidden,
            pick(dirty, "hero", local.hero, (remote["hero"] as? JsonPrimitive)?.booleanOrNull),
            pick(dirty, "accent", local.accent, str(remote["accent"], ACCENTS)),
            pick(dirty, "fontScale", local.fontScale, str(remote["fontScale"], FONT_SCALES)),
        )
    }

    /** Local order first, then remote entries not yet present; unchanged if either side is empty. */
    fun mergeOrder(local: List<String>, remote: List<String>?): List<String> {
        // An empty side returns local as is; otherwise local [a, b] with remote [b, c] gives [a,
        // b, c].
        if (local.isEmpty() || remote.isNullOrEmpty()) return local
        val seen = local.toHashSet()
        return (local + remote.filter { it !in seen }).distinct().take(MAX_ORDER)
    }

    /**
     * Any key other than the first four falls to fontScale, so callers must pass only names from
     * KEYS.
     */
    private fun SyncedSettings.valueOf(k: String): Any = when (k) {
        "homeOrder" -> homeOrder
        "hiddenCatalogs" -> hiddenCatalogs
        "hero" -> hero
        "accent" -> accent
        else -> fontScale
    }

    private fun SyncedSettings.withValue(k: String, from: SyncedSettings): SyncedSettings = when (k) {
        "homeOrder" -> copy(homeOrder = from.homeOrder)
        "hiddenCatalogs" -> copy(hiddenCatalogs = from.hiddenCatalogs)
        "hero" -> copy(hero = from.hero)
        "accent" -> copy(accent = from.accent)
        else -> copy(fontScale = from.fontScale)
    }

    fun settle(
        live: SyncedSettings, liveDirty: Set<String>, snapshot: SyncedSettings,
        merged: SyncedSettings, dirtyAtStart: Set<String>, pushed: Boolean,
    ): RoundOutcome {
        val dirty = liveDirty.toMutableSet()
        var settled = live
        // A key the user changed since the snapshot stays dirty and keeps its live value.
        // Otherwise it takes the merged value, and is cleared only if it was dirty at the start
        // and the push succeeded.
        for (k in KEYS) {
            if (live.valueOf(k) != snapshot.valueOf(k)) dirty += k
            else {
                settled = settled.withValue(k, merged)
                if (k in dirtyAtStart && pushed) dirty -= k
            }
        }
        return RoundOutcome(settled, dirty)
    }

    /** Shallow-merge local changes into the pulled blob (unknown remote keys survive). */
    fun payload(remote: JsonObject, merged: SyncedSettings, dirty: Set<String>): JsonObject {
        // Starting from the pulled map keeps remote keys this code does not know, and clean keys
        // are left untouched.
        val r = LinkedHashMap<String, JsonElement>(remote)
        if ("homeOrder" in dirty)
            r["homeOrder"] = JsonArray(merged.homeOrder.map { JsonPrimitive(it) })
        if ("hiddenCatalogs" in dirty)
            r["hiddenCatalogs"] = JsonObject(merged.hiddenCatalogs.mapValues { JsonPrimitive(it.value) })
        if ("hero" in dirty) r["hero"] = JsonPrimitive(merged.hero)
        if ("accent" in dirty) r["accent"] = JsonPrimitive(merged.accent)
        if ("fontScale" in dirty) r["fontScale"] = JsonPrimitive(merged.fontScale)
        return JsonObject(r)
    }
}
