package com.lorverix.app.ui.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import kotlinx.serialization.json.Json

/**
 * Launches [PlayerActivity] and returns the playback outcome as a typed
 * [PlayerExit]. The request travels as a single JSON-encoded extra.
 */
object PlayerLauncher {

    /**
     * The EXIT_* keys must match what the player writes into its result intent, because
     * parseResult reads them back by these names.
     */
    const val EXTRA_REQUEST = "com.lorverix.app.player.REQUEST"
    const val EXTRA_EXIT_KIND = "exit_kind"
    const val EXTRA_EXIT_MEDIA = "exit_media"
    const val EXTRA_EXIT_EPISODE = "exit_episode"
    const val EXTRA_EXIT_POSITION = "exit_position"

    /**
     * Unknown keys are skipped rather than failing the decode, and default values are always
     * written so the decoder never falls back on its own defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Builds the explicit intent that opens the player for [request]. */
    fun intent(context: Context, request: PlaybackRequest): Intent =
        Intent(context, PlayerActivity::class.java)
            .putExtra(EXTRA_REQUEST, json.encodeToString(PlaybackRequest.serializer(), request))

    fun start(context: Context, request: PlaybackRequest) {
        val intent = intent(context, request)
        // launcher caller may pass a non-Activity Context; FLAG_ACTIVITY_NEW_TASK needed only then.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Returns null when the extra is absent or does not decode.
     */
    internal fun decode(intent: Intent): PlaybackRequest? =
        intent.getStringExtra(EXTRA_REQUEST)?.let {
            // Best-effort: a foreign/incompatible payload must not crash the player.
            runCatching { json.decodeFromString(PlaybackRequest.serializer(), it) }.getOrNull()
        }

    /**
     * [ActivityResultContract] that opens the player for a [PlaybackRequest] and maps the result to
     * [PlayerExit]. A missing result intent or missing exit extras map to [PlayerExit.Closed].
     */
    object Contract : ActivityResultContract<PlaybackRequest, PlayerExit>() {
        override fun createIntent(context: Context, input: PlaybackRequest): Intent =
            PlayerLauncher.intent(context, input)

        /**
         * resultCode is ignored, so only the extras decide the outcome.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PlayerExit {
            if (intent == null) return PlayerExit.Closed
            // Without a media id every kind collapses to Closed.
            val media = intent.getStringExtra(EXTRA_EXIT_MEDIA) ?: return PlayerExit.Closed
            // "next" also needs an episode, or it becomes Closed. "try_another" accepts a null
            // episode, and its position falls back to 0.
            return when (intent.getStringExtra(EXTRA_EXIT_KIND)) {
                "next" -> PlayerExit.PlayNext(media, intent.getStringExtra(EXTRA_EXIT_EPISODE) ?: return PlayerExit.Closed)
                "try_another" ->
                    PlayerExit.TryAnotherStream(
                        media,
                        intent.getStringExtra(EXTRA_EXIT_EPISODE),
                        intent.getLongExtra(EXTRA_EXIT_POSITION, 0L),
                    )
                else -> PlayerExit.Closed
            }
        }
    }
}
