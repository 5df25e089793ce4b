/*
 * Renders the detail screen for one source, looked up by id through a view model scoped to that
 * id. The screen collects the view model's flows with lifecycle awareness and turns each one-shot
 * message into a toast. It draws a back row, then either an empty block when the source is null or
 * a lazy list of sections: details, health actions, a test panel, catalogs and sharing.
 * openConfigure opens the source's configure page in whatever app handles the URL.
 */
package com.lorverix.app.ui.sources

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.usableCatalogs
import com.lorverix.app.ui.common.BackTextButton
import com.lorverix.app.ui.common.EmptyBlock
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.LocalContainer
import com.lorverix.app.ui.common.SectionHeader
import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.DockClearance as dockClearance
import com.lorverix.app.ui.theme.Paper as paper
import com.lorverix.app.ui.theme.PaperMuted as paperMuted

@Composable
fun SourceDetailScreen(sourceId: Long, navigator: Navigator) {
    val container = LocalContainer.current
    // The key includes the source id, so each source gets its own view model instance instead of
    // reusing one created for a different id; the factory passes the container and id into the
    // constructor.
    val vm: SourceDetailViewModel = viewModel(
        key = "source:$sourceId",
        factory = viewModelFactory { initializer { SourceDetailViewModel(container, sourceId) } },
    )
    val source by vm.source.collectAsStateWithLifecycle()
    // Held as State, not read here: the catalog rows and the test panel read them themselves.
    val prefs = vm.prefs.collectAsStateWithLifecycle()
    val hidden = vm.hidden.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    // Testing state and steps are also kept as State and handed to the test panel unread, so only
    // that item recomposes when they change.
    val testing = vm.testing.collectAsStateWithLifecycle()
    val testSteps = vm.testSteps.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // System back goes through the navigator, the same path as the on-screen back button.
    BackHandler { navigator.back() }
    // The effect restarts whenever message changes; a null message does nothing, and a shown
    // message is cleared so it is not toasted again.
    LaunchedEffect(message) {
        message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.clearMessage()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            BackTextButton(onClick = { navigator.back() })
            Text("Source", Modifier.padding(horizontal = 12.dp, vertical = 12.dp), color = paper, style = MaterialTheme.typography.titleLarge)
        }
        // Copied to a local val so the null check smart-casts; the delegated property cannot be
        // smart-cast.
        val s = source
        if (s == null) {
            EmptyBlock("Source not found", "It may have been removed.", action = { InkButton("Go back", onClick = { navigator.back() }) })
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = dockClearance),
            ) {
                item { with(SourceDetailItemContent(s, vm)) { Content() } }
                item { SectionHeader("Health") }
                item { with(SourceActions(s, vm, context)) { Content() } }
                item { SectionHeader("Test this source") }
                item { SourceTestItem(vm, s, testing, testSteps) }

                item { SectionHeader("Catalogs") }
                val catalogs = s.manifest.usableCatalogs
                // With no catalogs, the items call below adds zero rows, so this text is the only
                // content under the header.
                if (catalogs.isEmpty()) item {
                    Text(
                        "This source offers no catalogs. It can still provide streams, subtitles or details.",
                        Modifier.padding(horizontal = 20.dp),
                        color = paperMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Keyed by type and id together.
                val catalogRow = SourceCatalogItem(catalogs, s, prefs, vm, hidden)
                // For type "movie" and id "top" the key is "movie|top"; Compose requires keys
                // within the list to be unique.
                items(catalogs.size, key = { "${catalogs[it].type}|${catalogs[it].id}" }) { i ->
                    catalogRow(this, i)
                }
                item { SectionHeader("Share") }

                item { CopyAndShareRow(context, s) }
            }
        }
    }
}

internal fun openConfigure(context: Context, s: Source) {
    val url = s.baseUrl.trimEnd('/') + "/configure"
    try {
        // NEW_TASK lets the launch work even when the context is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Throwable) {
        Toast.makeText(context, "No browser available.", Toast.LENGTH_SHORT).show()
    }
}
