package com.lorverix.app.data.repo

import com.lorverix.app.domain.model.MetaPreview

/**
 * 分页流状态；[firstPageLoaded] 表示首页是否已加载过。
 */
data class PagerState(
    val items: List<MetaPreview> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val endReached: Boolean = false,
    val firstPageLoaded: Boolean = false,
)
