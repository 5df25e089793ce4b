/*
 * Feeds the featured hero from page state, checking saved status for each item and routing play,
 * details and save toggles through the navigator and view model. Play and details pass the hero
 * entry's source id, or null when there is no entry.
 */
package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.home.FeaturedHero
import com.lorverix.app.ui.nav.Navigator

/** The featured titles; play and details go through the hero entry's source. */
@Composable
internal fun LazyItemScope.TypePageHeroContent(
  vm: TypePageViewModel,
  type: String,
  saved: State<Set<String>>,
  navigator: Navigator,
  hero: State<List<MetaPreview>>,
  settings: State<AppSettings>,
) {
  val heroEntry = vm.heroEntry
  FeaturedHero(
    items = hero.value,
    fallbackType = type,
    saved = remember(saved, type) {
      { item: MetaPreview ->
        val resolvedType = item.type.ifBlank { type }
        // Saved keys take the form "type|id", and a blank item type falls back to the page type:
        // item "42" with a blank type on page "movie" checks "movie|42".
        saved.value.contains("$resolvedType|${item.id}")
      }
    },
    reduceMotion = settings.value.reduceMotion,
    onPlay = remember(navigator, type, heroEntry) {
      { item: MetaPreview -> navigator.playTitle(item, type, heroEntry?.source?.id) }
    },
    onInfo = remember(navigator, type, heroEntry) {
      { item: MetaPreview -> navigator.openDetails(item, type, heroEntry?.source?.id) }
    },
    onToggleSave = remember(vm) { { item: MetaPreview -> vm.toggleSave(item) } },
  )
}
