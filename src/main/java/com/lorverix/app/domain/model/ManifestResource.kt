package com.lorverix.app.domain.model

/** A resource as declared by the addon (string OR object form). */
data class ManifestResource(
    val name: String,
    val types: List<String>? = null,
    val idPrefixes: List<String>? = null,
)
