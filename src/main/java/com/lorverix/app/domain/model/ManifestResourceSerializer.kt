/*
 * Converts ManifestResource to and from JSON, in either the short string form or an object with
 * name, types and idPrefixes. Encoding uses the string form only when both lists are null, so an
 * empty list still yields an object. Decoding reads one JSON element and branches on its kind,
 * raising SerializationException for null, for arrays and for objects without a usable name. Only
 * Json encoders and decoders are accepted.
 */
package com.lorverix.app.domain.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

object ManifestResourceSerializer : KSerializer<ManifestResource> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: ManifestResource) {
        val json = (encoder as? JsonEncoder) ?: throw SerializationException("Json only")
        // A bare name is written back in the short string form.
        if (value.types == null && value.idPrefixes == null) {
            json.encodeJsonElement(JsonPrimitive(value.name))
            return
        }
        val obj = kotlinx.serialization.json.buildJsonObject {
            put("name", value.name)
            // A null list is left out entirely, so null and empty lists stay distinct across a
            // round trip.
            value.types?.let { put("types", JsonArray(it.map { s -> JsonPrimitive(s) })) }
            value.idPrefixes?.let { put("idPrefixes", JsonArray(it.map { s -> JsonPrimitive(s) })) }
        }
        json.encodeJsonElement(obj)
    }

    override fun deserialize(decoder: Decoder): ManifestResource {
        val json = (decoder as? JsonDecoder) ?: throw SerializationException("Json only")
        // For example "meta" becomes a name-only resource, while {"name":"meta","types":["movie"]}
        // keeps its types list.
        return when (val el = json.decodeJsonElement()) {
            is JsonNull -> throw SerializationException("null resource")
            is JsonPrimitive -> ManifestResource(el.content)
            is JsonObject -> {
                // A missing or blank name rejects the whole object.
                val name = el["name"]?.flexString()?.takeIf { it.isNotBlank() }
                    ?: throw SerializationException("resource without name")
                ManifestResource(
                    name = name,
                    types = flexStrings(el["types"]),
                    idPrefixes = flexStrings(el["idPrefixes"]),
                )
            }
            else -> throw SerializationException("bad resource")
        }
    }
}
