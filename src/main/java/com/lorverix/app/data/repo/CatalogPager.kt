package com.lorverix.app.data.repo

import com.lorverix.app.data.remote.toUserMessage
import com.lorverix.app.domain.model.MetaPreview
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Loads catalog pages one at a time, skipping ids already seen. Paging ends on an empty page,
 * a page with no new items, or when [canPage] is false.
 */
class CatalogPager(
    private val canPage: Boolean,
    private val fetch: suspend (raw: Int) -> Result<List<MetaPreview>>,
) {
    private val _state = MutableStateFlow(PagerState())
    val state: StateFlow<PagerState> = _state.asStateFlow()

    private val mutex = Mutex()
    /**
     * Offset passed to fetch. It grows by every returned item, duplicates included. For example,
     * 20 items with 5 already seen gives raw + 20 but only 15 new items.
     */
    private var raw = 0
    private val seen = HashSet<String>()

    suspend fun loadNext() {
        // tryLock rather than lock, so an overlapping call returns at once instead of fetching the
        // same page twice. This return sits outside try, so finally never unlocks a mutex this
        // call does not hold.
        if (!mutex.tryLock()) return
        try {
            if (_state.value.endReached) return
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val res = fetch(raw)
                res.fold(
                    onSuccess = { items ->
                        raw += items.size
                        val fresh = items.filter { seen.add(it.id) }
                        _state.value = PagerState(
                            items = _state.value.items + fresh,
                            loading = false,
                            error = null,
                            endReached = items.isEmpty() || fresh.isEmpty() || !canPage,
                            firstPageLoaded = true,
                        )
                    },
                    onFailure = { err ->
                        _state.value = _state.value.copy(loading = false, error = err.toUserMessage())
                    },
                )
            } catch (e: CancellationException) {
                // A cancelled fetch is not a real error: clear loading but never set `error`,
                // and let cancellation propagate.
                _state.value = _state.value.copy(loading = false)
                throw e
            }
        } finally {
            mutex.unlock()
        }
    }
}
