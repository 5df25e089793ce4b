package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.CatalogEntry

/**
 * 把条目列表与计数配成一对。
 */
internal fun pairWithCount(
    entries: List<CatalogEntry>,
    count: Int,
): Pair<List<CatalogEntry>, Int> = entries to count
