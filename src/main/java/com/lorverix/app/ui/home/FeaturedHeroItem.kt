/*
 * Renders the featured hero and ties every action to the first row. Each featured preview is
 * played, opened and saved under that row's catalog type and source id. isSaved is a predicate
 * that reads saved.value only when it is called. The remembered lambda therefore sees later
 * changes to the saved set without being recreated.
 */
package com.lorverix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.lorverix.app.data.repo.HomeRow
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.nav.Navigator

@Suppress("FunctionNaming")
internal class FeaturedHeroItem(
    private val featured: List<MetaPreview>,
    private val first: HomeRow,
    private val saved: State<Set<String>>,
    private val navigator: Navigator,
    private val vm: TodayViewModel,
    private val settings: State<AppSettings>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            val catalogType = first.entry.catalog.type

            // A preview of type "series" with id "a" is checked as "series|a". A blank type falls
            // back to the catalog type, so catalog "movie" gives "movie|a".
            val isSaved = remember(saved, first) {
                { preview: MetaPreview ->
                    val type = preview.type.ifBlank { first.entry.catalog.type }
                    saved.value.contains("$type|${preview.id}")
                }
            }

            // Reading settings.value during composition recomposes this item when the
            // reduce-motion setting changes.
            val heroReducedMotion = settings.value.reduceMotion

            val onPlay = remember(navigator, first) {
                { preview: MetaPreview ->
                    navigator.playTitle(preview, first.entry.catalog.type, first.entry.source.id)
                }
            }

            val onInfo = remember(navigator, first) {
                { preview: MetaPreview ->
                    navigator.openDetails(preview, first.entry.catalog.type, first.entry.source.id)
                }
            }

            // Saving always passes the catalog type, even when the preview has its own non-blank
            // type.
            val onToggleSave = remember(vm, first) {
                { preview: MetaPreview ->
                    vm.toggleSave(preview, first.entry.catalog.type)
                }
            }

            FeaturedHero(featured, catalogType, isSaved, heroReducedMotion, onPlay, onInfo, onToggleSave)
        }
    }
}
