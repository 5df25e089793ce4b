package com.lorverix.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorverix.app.ui.common.PosterPlaceholder

/**
 * Composable lambda singletons of the type page screen: the skeleton row item and the
 * poster placeholder items.
 */
object ComposableSingletonsTypePageScreen {
  /**
   * Built once and shared, so the same lambda instance is reused on every recomposition.
   */
  internal val skeletonRowItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
	SkeletonRow()
  }

  /**
   * Ignores the index: every placeholder item is identical.
   */
  internal val posterPlaceholderItem: @Composable (LazyItemScope.(Int) -> Unit) = @Composable { _ ->
	PosterPlaceholder()
  }
}
