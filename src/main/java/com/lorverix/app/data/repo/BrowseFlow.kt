/*
 * Lists browse entries by delegating to catalogEntries with the caller's catalog preferences.
 */
package com.lorverix.app.data.repo

import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.model.CatalogEntry
import com.lorverix.app.domain.model.CatalogPref
import com.lorverix.app.domain.model.Source

/**
 * Unlike allHomeEntries, this passes these preferences and true as the last flag.
 */
internal suspend fun CatalogRepository.browseFlow(
    sources: List<Source>,
    catalogPrefs: List<CatalogPref>,
    settings: AppSettings,
): List<CatalogEntry> = catalogEntries(sources, catalogPrefs, settings.hideAdultCatalogs, true)
