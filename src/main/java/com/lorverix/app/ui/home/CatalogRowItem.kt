package com.lorverix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.common.ActionPoster_tJlDC5Y
import com.lorverix.app.ui.nav.Navigator

/**
 * Draws the catalog row entry at index i as a poster, with save, watched and open actions bound to
 * that item and row.
 */
@Suppress("FunctionNaming")
class CatalogRowItem(
    private val items: List<MetaPreview>,
    private val row: HomeRow,
    private val saved: Set<String>,
    private val watched: Set<String>,
    private val onToggleSave: (MetaPreview) -> Unit,
    private val onToggleWatched: ((MetaPreview) -> Unit)?,
    private val navigator: Navigator
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, i1: Int) {
        with(scope) {
            sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
            // Fold the scope and index change flags into the dirty mask
            var dirty1 = i1
            // Scope and index are compared only when the caller's flags hold no state for them;
            // otherwise the passed bits are kept.
            if ((i1 and 6) == 0) {
                dirty1 = i1 or (if (composer.changed(scope)) 4 else 2)
            }
            if ((i1 and 0x30) == 0) {
                dirty1 = dirty1 or (if (composer.changed(i)) 32 else 16)
            }
            // The body runs unless the flags report no change and the composer allows skipping;
            // otherwise the whole group is skipped.
            if (composer.shouldExecute((dirty1 and 0x93) != 0x92, dirty1 and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-632812321, dirty1, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                }
                val p = items[i]
                composer.startReplaceGroup(1527389623)
                sourceInformation(composer, "C*201@10848L19,202@10960L73,199@10664L392:TodayScreen.kt#b4he4u")
                // A blank item type falls back to the row's catalog type. For example, type "",
                // catalog "movie" and id "tt1" give the lookup key "movie|tt1", which must match
                // the format of the saved and watched sets.
                val type = p.type.ifBlank { row.entry.catalog.type }
                // The poster always gets the row's type, even when the item has its own type.
                val catalogType = row.entry.catalog.type
                val isSaved = saved.contains("$type|${p.id}")
                val isWatched = watched.contains("$type|${p.id}")

                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):TodayScreen.kt#9igjgp")
                // The click lambda is rebuilt only when the callback or the item changes, so the
                // poster gets the same reference across recompositions.
                val saveChanged = composer.changed(onToggleSave) or composer.changedInstance(p)
                var rememberedSave = composer.rememberedValue()
                if (saveChanged || rememberedSave === Composer.Empty) {
                    rememberedSave = { onToggleSave(p) }
                    composer.updateRememberedValue(rememberedSave)
                }
                val onSave = rememberedSave as () -> Unit
                composer.endReplaceGroup()

                composer.startReplaceGroup(-920550314)
                sourceInformation(composer, "*201@10915L8")
                val watchedAction = onToggleWatched
                // With a null callback the poster shows no watched action. The remember group
                // exists only in the non-null branch, so an outer group wraps both branches to
                // keep slot positions stable.
                val toggleWatched: (() -> Unit)? = if (watchedAction == null) {
                    null
                } else {
                    composer.startReplaceGroup(-1633490746)
                    sourceInformation(composer, "CC(remember):TodayScreen.kt#9igjgp")
                    val watchedChanged = composer.changed(watchedAction) or composer.changedInstance(p)
                    var rememberedWatched = composer.rememberedValue()
                    if (watchedChanged || rememberedWatched === Composer.Empty) {
                        rememberedWatched = { watchedAction(p) }
                        composer.updateRememberedValue(rememberedWatched)
                    }
                    val watchedClick = rememberedWatched as () -> Unit
                    composer.endReplaceGroup()
                    watchedClick
                }
                composer.endReplaceGroup()

                composer.startReplaceGroup(-1746271574)
                sourceInformation(composer, "CC(remember):TodayScreen.kt#9igjgp")
                // Row is checked too, so catalog type and source id stay current when the row
                // changes.
                val openChanged = composer.changedInstance(navigator) or composer.changedInstance(p) or
                    composer.changedInstance(row)
                var rememberedOpen = composer.rememberedValue()
                if (openChanged || rememberedOpen === Composer.Empty) {
                    rememberedOpen = {
                        navigator.openDetails(p, row.entry.catalog.type, row.entry.source.id)
                    }
                    composer.updateRememberedValue(rememberedOpen)
                }
                val onOpen = rememberedOpen as () -> Unit
                composer.endReplaceGroup()

                ActionPoster_tJlDC5Y(
                    p, catalogType, isSaved, isWatched, onSave, toggleWatched, onOpen,
                    null, 0f, false, composer, 0, 896
                )
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                // Returning here skips the skipToGroupEnd below, which is only for the skipped
                // case.
                return
            }
            composer.skipToGroupEnd()
        }
    }
}
