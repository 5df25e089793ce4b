package com.lorverix.app.ui.onboarding

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import com.lorverix.app.AppContainer
import com.lorverix.app.data.remote.AddonUrls
import com.lorverix.app.domain.ClipboardLink
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.common.InkTextButton
import com.lorverix.app.ui.nav.DockClearance
import com.lorverix.app.ui.theme.GoldHairline
import com.lorverix.app.ui.theme.InkSurface
import com.lorverix.app.ui.theme.Paper
import com.lorverix.app.ui.theme.PaperMuted
import kotlinx.coroutines.launch

/**
 * A card over every screen offering to add a source whose link is on the clipboard. Taking it
 * hands the link to You (as an opened link would); either answer marks that clipboard value as
 * seen, so the same copy is never offered twice.
 */
@Composable
fun ClipboardLinkOffer(c: AppContainer) {
    val context = LocalContext.current
    val settings by c.settings.settings.collectAsStateWithLifecycle(null)
    val sources by c.sources.sources.collectAsStateWithLifecycle(emptyList())
    val scope = rememberCoroutineScope()
    var link by remember { mutableStateOf<String?>(null) }

    // Copies happen in other apps, so the clipboard is read again whenever the app comes back to
    // the front. Newer Android hands it only to the focused window, hence focus as a second key.
    val resumed by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val focused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(resumed.isAtLeast(Lifecycle.State.RESUMED), focused) {
        if (resumed.isAtLeast(Lifecycle.State.RESUMED)) {
            link = ClipboardLink.detect(readClipboard(context))
        }
    }

    val s = settings ?: return
    val offered = link ?: return
    val normalized = AddonUrls.normalizeManifestUrl(offered).getOrNull()
    val installed = normalized != null && sources.any { it.manifestUrl == normalized }
    if (!ClipboardLink.shouldOffer(offered, s.clipboardLinkDetection, s.clipboardLinkSeen, installed)) return

    fun markSeen() {
        scope.launch { c.settings.update { it.copy(clipboardLinkSeen = offered) } }
    }

    Box(Modifier.fillMaxSize().padding(bottom = DockClearance), contentAlignment = Alignment.BottomCenter) {
        val shape = RoundedCornerShape(12.dp)
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(InkSurface, shape)
                .border(BorderStroke(0.5.dp, GoldHairline), shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Add the source you copied?", color = Paper, style = MaterialTheme.typography.titleMedium)
            Text(
                AddonUrls.host(normalized ?: offered),
                color = PaperMuted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
            )
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InkButton("Preview", onClick = {
                    markSeen()
                    c.pendingLink.value = offered
                })
                InkTextButton("Not now", ::markSeen, color = PaperMuted)
            }
        }
    }
}

/** The clipboard's first item as text, or null when there is none or it can't be read. */
private fun readClipboard(context: Context): String? = runCatching {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    manager?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
}.getOrNull()
