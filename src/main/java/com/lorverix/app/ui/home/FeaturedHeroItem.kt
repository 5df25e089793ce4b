package com.lorverix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.nav.Navigator

/**
 * Featured hero for the first row. The saved check, play, info and save actions all use that row's
 * catalog type and source id.
 */
@Suppress("FunctionNaming")
internal class FeaturedHeroItem(
    private val featured: List<MetaPreview>,
    private val first: HomeRow,
    private val saved: State<Set<String>>,
    private val navigator: Navigator,
    private val vm: TodayViewModel,
    private val settings: State<AppSettings>
) : (LazyItemScope, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, composer: Composer, i: Int) {
        with(scope) {
            sourceInformation(composer, "C104@5221L73,106@5391L76,107@5502L78,108@5621L47,103@5139L552:TodayScreen.kt#b4he4u")
            // Runs the body unless the flags report no change and the composer is skipping.
            if (!((i and 0x11) == 0x10 && composer.skipping)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1218920226, i, -1, "com.lorverix.app.ui.home.TodayScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TodayScreen.kt:103)")
                }
                val list = featured
                val catalogType = first.entry.catalog.type

                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):TodayScreen.kt#9igjgp")
                // The lambda reads saved.value when it is called, so a new saved set needs no
                // rebuild. It is rebuilt only when the State object or the row changes.
                val savedChanged = composer.changed(saved) or composer.changedInstance(first)
                var rememberedSaved = composer.rememberedValue()
                if (savedChanged || rememberedSaved === Composer.Empty) {
                    // Uses the same blank-type fallback and "type|id" key as catalog rows. For
                    // example, a blank type in a "series" row with id "x" checks "series|x".
                    rememberedSaved = { preview: MetaPreview ->
                        val type = preview.type.ifBlank { first.entry.catalog.type }
                        saved.value.contains("$type|${preview.id}")
                    }
                    composer.updateRememberedValue(rememberedSaved)
                }
                val isSaved = rememberedSaved as (MetaPreview) -> Boolean
                composer.endReplaceGroup()

                // Read during composition, so a change to reduceMotion recomposes this item.
                val heroReducedMotion = settings.value.reduceMotion

                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):TodayScreen.kt#9igjgp")
                val playChanged = composer.changedInstance(navigator) or composer.changedInstance(first)
                var rememberedPlay = composer.rememberedValue()
                if (playChanged || rememberedPlay === Composer.Empty) {
                    rememberedPlay = { preview: MetaPreview ->
                        navigator.playTitle(preview, first.entry.catalog.type, first.entry.source.id)
                    }
                    composer.updateRememberedValue(rememberedPlay)
                }
                val onPlay = rememberedPlay as (MetaPreview) -> Unit
                composer.endReplaceGroup()

                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):TodayScreen.kt#9igjgp")
                val infoChanged = composer.changedInstance(navigator) or composer.changedInstance(first)
                var rememberedInfo = composer.rememberedValue()
                if (infoChanged || rememberedInfo === Composer.Empty) {
                    rememberedInfo = { preview: MetaPreview ->
                        navigator.openDetails(preview, first.entry.catalog.type, first.entry.source.id)
                    }
                    composer.updateRememberedValue(rememberedInfo)
                }
                val onInfo = rememberedInfo as (MetaPreview) -> Unit
                composer.endReplaceGroup()

                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):TodayScreen.kt#9igjgp")
                val saveChanged = composer.changedInstance(vm) or composer.changedInstance(first)
                var rememberedSave = composer.rememberedValue()
                if (saveChanged || rememberedSave === Composer.Empty) {
                    // Save always passes the row's catalog type, not the preview's own type.
                    rememberedSave = { preview: MetaPreview ->
                        vm.toggleSave(preview, first.entry.catalog.type)
                    }
                    composer.updateRememberedValue(rememberedSave)
                }
                val onToggleSave = rememberedSave as (MetaPreview) -> Unit
                composer.endReplaceGroup()

                FeaturedHero(list, catalogType, isSaved, heroReducedMotion, onPlay, onInfo, onToggleSave, null, composer, 0, 128)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    }
}
