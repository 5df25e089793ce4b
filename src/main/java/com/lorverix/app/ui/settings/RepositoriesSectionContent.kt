/*
 * Draws the Repositories section body, collecting the view model's plugin test results and
 * forwarding repos, settings and add-repo state to RepositoriesContent. A remove request, and an
 * enable request on a repo without consent, do not act directly; they only store the request in
 * MutableState holders passed in by the caller.
 */
package com.lorverix.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorverix.app.data.repo.PluginRepo
import com.lorverix.app.data.settings.AppSettings

/** Body of the Repositories section. */
internal class RepositoriesSectionContent(
    private val vm: YouViewModel,
    private val repos: State<List<PluginRepo>>,
    private val settings: State<AppSettings>,
    private val repoAdd: State<RepoAddUi>,
    private val removingRepo: MutableState<PluginRepo?>,
    private val consenting: MutableState<Pair<PluginRepo, String?>?>,
    private val enableAllAfterConsent: MutableState<List<String>>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Collection runs only while the lifecycle is at least STARTED, so results are not
        // gathered while the screen is stopped.
        val state = vm.pluginTests.collectAsStateWithLifecycle()
        val map = state.value
        RepositoriesContent(
            repos = repos.value,
            settings = settings.value,
            repoAdd = repoAdd.value,
            vm = vm,
            tests = map,
            onRemove = { removingRepo.value = it },
            onConsent = { r, id ->
                if (r.consented) {
                    vm.setPluginEnabled(r.id, id, true)
                } else {
                    consenting.value = r to id // ask for consent first
                }
            },
            onEnable = { r, ids ->
                if (r.consented) {
                    vm.setPluginsEnabled(r.id, ids, true) // Enable all
                } else {
                    enableAllAfterConsent.value = ids // enabled once consent is given
                    // A null plugin id in the pair marks a whole-repo request, unlike the single
                    // id that onConsent stores.
                    consenting.value = r to null
                }
            },
        )
    }
}
