/*
 * Renders one switch or chip row per content setting. Each row reads its current value from the
 * AppSettings snapshot and writes back through vm.update with a copy that changes only that field.
 */
package com.lorverix.app.ui.settings

import androidx.compose.runtime.Composable
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.data.settings.RowItemCount

/** CONTENT — what sources may show and what the app keeps. */
@Composable
fun ContentSettings(s: AppSettings, vm: YouViewModel) {
    ToggleRow("Hide adult catalogs", "Catalogs a source marks as adult stay off Today and Browse.", s.hideAdultCatalogs) { v ->
        vm.update { it.copy(hideAdultCatalogs = v) }
    }
    // Offers every RowItemCount constant in declaration order, each labelled by its count.
    ChoiceRow("Titles per row", null, RowItemCount.entries, s.rowItemCount, { "${it.count}" }) { v ->
        vm.update { it.copy(rowItemCount = v) }
    }
    ToggleRow("Hide watched titles in Browse", null, s.hideWatchedInBrowse) { v -> vm.update { it.copy(hideWatchedInBrowse = v) } }
    ToggleRow("Allow plain http sources", "Anyone on the network can see what these sources send.", s.allowInsecureHttp) { v ->
        vm.update { it.copy(allowInsecureHttp = v) }
    }
    ToggleRow("Offer copied source links", "When you copy a source link, offer to add it.", s.clipboardLinkDetection) { v ->
        vm.update { it.copy(clipboardLinkDetection = v) }
    }
    ToggleRow("Keep watch history", "Needed for Continue watching and History.", s.saveWatchHistory) { v ->
        vm.update { it.copy(saveWatchHistory = v) }
    }
    // Rows that pass null as the subtitle show the title alone, because ToggleRow skips a null or
    // blank subtitle.
    ToggleRow("Remember searches", null, s.recentSearchesEnabled) { v -> vm.update { it.copy(recentSearchesEnabled = v) } }
}
