package com.lorverix.app.domain.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Shared `Json` instance. */
val stremioJson: Json = Json {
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

private fun Decoder.json(): JsonDecoder = this as? JsonDecoder ?: throw SerializationException("Json only")

/**
 * A list where one malformed item is skipped instead of failing the whole response. A single
 * item in place of the array is read as a one-item list; null gives an empty list.
 */
open class TolerantListSerializer<T>(private val item: KSerializer<T>) : KSerializer<List<T>> {
    private val list = ListSerializer(item)
    override val descriptor: SerialDescriptor = list.descriptor

    override fun serialize(encoder: Encoder, value: List<T>) = list.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<T> {
        val json = decoder.json()
        val items = when (val el = json.decodeJsonElement()) {
            is JsonArray -> el
            is JsonNull -> emptyList()
            else -> listOf(el)
        }
        return items.mapNotNull { runCatching { json.json.decodeFromJsonElement(item, it) }.getOrNull() }
    }
}

/** A list of strings that some addons send as a single string (see [flexStrings]). */
object FlexStringListSerializer : KSerializer<List<String>> {
    private val list = ListSerializer(String.serializer())
    override val descriptor: SerialDescriptor = list.descriptor
    override fun serialize(encoder: Encoder, value: List<String>) = list.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): List<String> =
        flexStrings(decoder.json().decodeJsonElement()).orEmpty()
}

/** A whole number sent as a number or as a numeric string; anything else reads as null. */
private fun JsonElement.flexLong(): Long? =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }
        ?.let { it.longOrNull ?: it.content.trim().toDoubleOrNull()?.toLong() }

object FlexIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = Int.serializer().nullable.descriptor
    override fun serialize(encoder: Encoder, value: Int?) = Int.serializer().nullable.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): Int? =
        decoder.json().decodeJsonElement().flexLong()?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
}

object FlexLongSerializer : KSerializer<Long?> {
    override val descriptor: SerialDescriptor = Long.serializer().nullable.descriptor
    override fun serialize(encoder: Encoder, value: Long?) = Long.serializer().nullable.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): Long? = decoder.json().decodeJsonElement().flexLong()
}

/** A string map; non-string values are kept as their text, nested objects/arrays and nulls dropped. */
object FlexStringMapSerializer : KSerializer<Map<String, String>> {
    private val map = MapSerializer(String.serializer(), String.serializer())
    override val descriptor: SerialDescriptor = map.descriptor
    override fun serialize(encoder: Encoder, value: Map<String, String>) = map.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): Map<String, String> {
        val obj = decoder.json().decodeJsonElement() as? JsonObject ?: return emptyMap()
        return obj.mapNotNull { (k, v) -> v.flexString()?.let { k to it } }.toMap()
    }
}
