package com.lorverix.app.domain.model

/** The user's per-catalog flags; a catalog without a pref shows everywhere. */
data class CatalogPref(
    val sourceId: Long,
    val type: String,
    val catalogId: String,
    val showOnHome: Boolean,
    val showInBrowse: Boolean,
)

/** The prefs that turn a catalog off somewhere; a catalog absent here keeps its defaults. */
val List<CatalogPref>.disabledCatalogPrefs: List<CatalogPref>
    get() = filter { !it.showOnHome || !it.showInBrowse }
