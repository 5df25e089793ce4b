package com.lorverix.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.app.AppContainer
import com.lorverix.app.data.db.RecentSearchEntity
import com.lorverix.app.data.repo.SearchResults
import com.lorverix.app.domain.QaGuards
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.ui.common.TitleActions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SearchViewModel(private val c: AppContainer) : ViewModel() {

    val query = MutableStateFlow("")
    /** Result-type filter; reset to "all" on a new query. */
    val typeFilter = MutableStateFlow("all")
    /** Source filter; null when none is chosen. */
    val sourceFilter = MutableStateFlow<String?>(null)

    /**
     * WhileSubscribed(5000) keeps each upstream running for 5 s after the last collector leaves,
     * so a brief resubscribe, such as a screen rotation, reuses the current search instead of
     * starting it again.
     */
    private val whileSubscribed = SharingStarted.WhileSubscribed(5000)

    /** Trimmed query, debounced 350 ms, that drives the catalog search. */
    private val settled = query
        .map { it.trim() }
        .debounce(350)
        .distinctUntilChanged()
        .stateIn(viewModelScope, whileSubscribed, "")

    /**
     * Catalog search for the settled query; null when the query isn't searchable,
     * so no list is shown for an empty or meaningless query.
     */
    val results: StateFlow<SearchResults?> = settled
        .flatMapLatest { s ->
            if (!QaGuards.isSearchable(s)) flowOf(null) else c.catalogs.search(s)
        }
        .stateIn(viewModelScope, whileSubscribed, null)

    /** Recent search texts, empty while recent searches are disabled in settings. */
    val recent: StateFlow<List<String>> =
        combine(c.recentSearches.observe(8), c.settings.settings) { list, s ->
            if (!s.recentSearchesEnabled) emptyList() else list.map { it.text }
        }.stateIn(viewModelScope, whileSubscribed, emptyList())

    /** "Did you mean" completions for the partial query. */
    val suggestions: StateFlow<List<String>> =
        combine(
            query,
            settled,
            recent,
            c.library.observeAll(),
            c.catalogs.titleVersion,
        ) { live, settledQuery, rec, saved, _ ->
            val q = live.trim()
            // Only while typing a real partial query; once it settles to a search, let results win.
            if (q.isEmpty() || q.equals(settledQuery, ignoreCase = true)) return@combine emptyList()
            // titleVersion sits in the combine only to re-run this block when catalog titles
            // change; its value is ignored.
            val catalogTitles = c.catalogs.knownTitles()
            // Sources are passed as recent, then saved names, then catalog titles, with a cap of
            // 5.
            Ux.suggest(q, listOf(rec, saved.map { it.name }, catalogTitles), 5)
        }.stateIn(viewModelScope, whileSubscribed, emptyList())

    /** Saved items keyed "type|id" — drives the bookmark toggle on result cards. */
    val savedKeys: StateFlow<Set<String>> = c.library.observeAll()
        .map { it.map { s -> "${s.type}|${s.id}" }.toSet() }
        .stateIn(viewModelScope, whileSubscribed, emptySet())

    /** Shared title actions for result cards. */
    val actions = TitleActions(c, viewModelScope)

    fun setQuery(q: String) {
        query.value = q
        // New queries clear both filters so an old filter can't hide the new results.
        typeFilter.value = "all"
        sourceFilter.value = null
    }

    fun setSource(name: String?) { sourceFilter.value = name }

    fun setType(t: String) { typeFilter.value = t }

    /**
     * Records a searchable query as a recent search, only while recent searches are
     * enabled in settings, and keeps the stored list trimmed.
     */
    fun commitRecent(q: String = query.value) {
        val term = q.trim()
        if (!QaGuards.isSearchable(term)) return
        viewModelScope.launch {
            // Settings are read when the term is committed, so a term entered while recent
            // searches are disabled is never stored.
            if (!c.settings.current().recentSearchesEnabled) return@launch
            c.recentSearches.upsert(
                RecentSearchEntity(term, System.currentTimeMillis()),
            )
            // Trimming after the upsert lets the new term count toward the cap of 20.
            c.recentSearches.trim(20)
        }
    }

    fun removeRecent(t: String) { viewModelScope.launch { c.recentSearches.delete(t) } }

    fun clearRecent() { viewModelScope.launch { c.recentSearches.deleteAll() } }

    /** Toggles the saved state of a search result. */
    fun toggleSave(preview: MetaPreview, fallbackType: String) {
        // A blank preview type falls back, so the same type is used for both the saved-key lookup
        // and the add or remove call.
        val type = preview.type.ifBlank { fallbackType }
        viewModelScope.launch {
            // The key must match the "type|id" format built in savedKeys, or a saved item would be
            // added a second time instead of removed.
            if (type + "|" + preview.id in savedKeys.value) {
                c.library.remove(type, preview.id)
            } else {
                c.library.add(preview, type)
            }
        }
    }
}
