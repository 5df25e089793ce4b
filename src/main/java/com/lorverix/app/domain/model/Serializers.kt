package com.lorverix.app.domain.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Shared `Json` instance. */
val StremioJson: Json = Json {
    // Unknown addon fields are skipped rather than rejected.
    ignoreUnknownKeys = true
    // Nulls or unknown enum values for non-nullable fields with defaults decode to the default
    // instead of failing.
    coerceInputValues = true
    isLenient = true
    // Missing nullable fields decode as null, and null properties are omitted when encoding.
    explicitNulls = false
    encodeDefaults = false
    allowTrailingComma = true
}

/** Extract a String if the element is a primitive. Null/object/array -> null. */
fun JsonElement.flexString(): String? =
    if (this is JsonPrimitive && this !is JsonNull) content else null

/**
 * Decode a JSON-encoded list of strings which some addons serialize
 * inconsistently: an array (["English","German"]) whose items may be
 * primitives or `{name: "..."}` objects, or a single primitive.
 * Null or an object returns null.
 */
fun flexStrings(el: JsonElement?): List<String>? = when (el) {
    null -> null
    is JsonNull -> null
    is JsonArray -> el.mapNotNull { item ->
        when (item) {
            is JsonNull -> null
            is JsonPrimitive -> item.content
            is JsonObject -> item["name"]?.flexString()
            else -> null
        }
    }
    is JsonPrimitive -> listOf(el.content)
    is JsonObject -> null
}
