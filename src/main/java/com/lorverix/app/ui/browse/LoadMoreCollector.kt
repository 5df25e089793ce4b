/*
 * Requests the next page when true is emitted and the pager holds no error; false values are
 * ignored.
 */
package com.lorverix.app.ui.browse

import com.lorverix.app.data.repo.PagerState
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val pagerState: PagerState,
    private val viewModel: BrowseViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && pagerState.error == null) viewModel.loadMore()
    }
}
