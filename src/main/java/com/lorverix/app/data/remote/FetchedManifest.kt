package com.lorverix.app.data.remote

import com.lorverix.app.domain.model.Manifest

/** Fetched + parsed manifest paired with its resolved URL and raw JSON (kept verbatim). */
data class FetchedManifest(
    val manifestUrl: String,
    val manifest: Manifest,
    val rawJson: String,
)
