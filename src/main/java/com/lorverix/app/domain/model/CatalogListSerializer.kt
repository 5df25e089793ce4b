package com.lorverix.app.domain.model

object CatalogListSerializer : TolerantListSerializer<ManifestCatalog>(ManifestCatalog.serializer())
