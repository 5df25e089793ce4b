package com.lorverix.app.ui.browse

import com.lorverix.app.data.repo.PagerState
import com.lorverix.app.domain.model.CatalogEntry

/** 浏览页状态。 */
data class BrowseUi(
  val resolved: Boolean = false,
  val entry: CatalogEntry? = null,
  val genre: String? = null,
  val more: Map<String, String> = emptyMap(),
  val pager: PagerState = PagerState(),
)
