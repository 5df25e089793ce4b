package com.lorverix.app.ui.details

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.lorverix.app.LorverixApplication
import com.lorverix.app.data.settings.ExternalPlayerMode
import com.lorverix.app.ui.player.PlaybackRequest
import com.lorverix.app.ui.player.PlayerLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One-shot events from [DetailsViewModel] to the screen. */
sealed interface DetailsEvent {
    data class Message(val text: String) : DetailsEvent
    data class OpenUrl(val url: String) : DetailsEvent
    data class Launch(val request: PlaybackRequest) : DetailsEvent
}

/**
 * Acts on [this] event. Launch is the only way the player starts: the external-player setting is
 * read here, where playback begins, so every launch path honours it.
 */
fun DetailsEvent.handle(context: Context, scope: CoroutineScope) {
    when (this) {
        is DetailsEvent.Message -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        is DetailsEvent.OpenUrl -> try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "No app can open this link.", Toast.LENGTH_SHORT).show()
        }
        is DetailsEvent.Launch -> scope.launch {
            val app = context.applicationContext as LorverixApplication
            val external = Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(request.url), "video/*")
                .putExtra(Intent.EXTRA_TITLE, request.title)
            when (app.container.settings.current().externalPlayer) {
                ExternalPlayerMode.Never -> PlayerLauncher.start(context, request)
                // Without another video app the built-in player still plays it.
                ExternalPlayerMode.Always -> try {
                    context.startActivity(external)
                } catch (_: ActivityNotFoundException) {
                    PlayerLauncher.start(context, request)
                }
                // The chooser lists the built-in player next to every app that plays video.
                ExternalPlayerMode.Ask -> context.startActivity(
                    Intent.createChooser(external, "Play with")
                        .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(PlayerLauncher.intent(context, request))),
                )
            }
        }
    }
}
