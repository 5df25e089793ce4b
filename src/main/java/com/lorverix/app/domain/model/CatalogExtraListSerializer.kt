package com.lorverix.app.domain.model

/** Tolerant list serializer for catalog `extra` entries. */
object CatalogExtraListSerializer : TolerantListSerializer<CatalogExtra>(CatalogExtra.serializer())
