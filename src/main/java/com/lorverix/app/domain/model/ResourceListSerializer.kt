package com.lorverix.app.domain.model

/**
 * Tolerant list serializer for a manifest's `resources` array.
 */
object ResourceListSerializer : TolerantListSerializer<ManifestResource>(ManifestResourceSerializer)
