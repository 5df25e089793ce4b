package com.lorverix.app.ui.player

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.KeyEvent
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lorverix.app.LorverixApplication
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.ui.player.logic.BackgroundAudio
import com.lorverix.app.ui.player.logic.MediaKeyAction
import com.lorverix.app.ui.player.logic.MediaKeys
import com.lorverix.app.ui.theme.Accent
import com.lorverix.app.ui.theme.LorverixTheme

/**
 * Hosts the player.
 *
 * All the media engine work lives in [PlayerController]; this activity is the
 * Android shell: window, orientation, PiP, lifecycle, notifications and the
 * compose host.
 */
class PlayerActivity : ComponentActivity() {

    private var controller: PlayerController? = null
    private var finishing = false
    /**
     * True when *this* activity paused the player on `onStop` and so owns the
     * resume on the next `onStart`.
     */
    private var resumeOnStart = false

    /**
     * Asked at most once. The result needs no handling: if it is denied the
     * player still runs.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    /** The play/pause button on the PiP window is the only control it has. */
    private val pipReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != ACTION_PIP_TOGGLE) return
            controller?.togglePlay()
            // The action label and icon describe the current state, so the
            // RemoteAction has to be rebuilt after the toggle.
            refreshPipParams()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val request = PlayerLauncher.decode(intent)
        // With no decodable request the activity finishes before any controller or receiver
        // exists, so later lifecycle calls find `controller` null and return early.
        if (request == null) {
            finish()
            return
        }

        // Orientation and the screen-on flag come from the player preferences.
        val settings = PlayerDependencies.settingsProvider.current()
        requestedOrientation = if (settings.autoRotate) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // The flag is only ever added, so it stays set for the life of this window.
        if (settings.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Full-bleed and edge-to-edge: the player owns the entire screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Draw into the cutout rather than reserving a black bar around it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        hideSystemBars()

        val container = (application as LorverixApplication).container
        val controller = PlayerController(
            activity = this,
            initialRequest = request,
            party = container.newPartyController(),
        ).also { this.controller = it }

        // The permission prompt is lined up with the first actual playback, so the
        // controller tells us when that is.
        controller.onFirstPlayback = { maybeRequestNotificationPermission() }

        // The controller starts before the UI is composed, so `PlayerScreen` sees an already
        // running controller.
        controller.start()

        setContent {
            // Until the first emission, `AppSettings()` defaults supply the font scale.
            val settings by container.settings.settings
                .collectAsStateWithLifecycle(initialValue = AppSettings())
            LorverixTheme(accent = Accent.choice.key, fontScale = settings.fontScale) {
                PlayerScreen(
                    controller = controller,
                    onFinish = { onPlayerFinished(PlayerExit.Closed) },
                )
            }
        }

        // PiP is only available from Oreo on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerPipReceiver()
    }

    /**
     * The one-time notification permission prompt: ask on API 33+, ask only if
     * we do not already have it, and never ask twice.
     */
    private fun maybeRequestNotificationPermission() {
        val prefs = getSharedPreferences("lorverix_player_prefs", Context.MODE_PRIVATE)
        // Below API 33 there is no runtime notification permission, so it is treated as granted.
        val alreadyGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val shouldAsk = BackgroundAudio.shouldRequestNotificationPermission(
            sdkInt = Build.VERSION.SDK_INT,
            granted = alreadyGranted,
            askedBefore = prefs.getBoolean("asked_notifications", false),
        )
        if (!shouldAsk) return
        // The flag is saved before the launch, so even a launch that throws counts as the one
        // allowed ask.
        prefs.edit().putBoolean("asked_notifications", true).apply()
        runCatching { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
    }

    private fun hideSystemBars() {
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Swiped-in bars are transient, so they are hidden again whenever the window regains
        // focus.
        if (hasFocus) hideSystemBars()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, which undoes the suspension set by the background-audio branch of
        // `onStop`.
        controller?.setVideoSuspended(false)
        // Only resume what this activity paused itself in `onStop`.
        if (resumeOnStart) {
            controller?.play()
            resumeOnStart = false
        }
    }

    override fun onStop() {
        super.onStop()
        val c = controller ?: return
        c.onBackgrounded()

        // Background audio keeps playing with the video removed from the picture.
        if (BackgroundAudio.keepPlayingOnStop(c.isPlaying, finishing || isFinishing)) {
            // Playback carries on in the background, so the next `onStart` has nothing to resume
            // and only lifts the video suspension.
            resumeOnStart = false
            c.setVideoSuspended(true)
            return
        }
        // Read `isPlaying` before `pause()` below. Playback resumes on the next start only if it
        // was playing and the player was not exiting through `onPlayerFinished`.
        resumeOnStart = c.isPlaying && !finishing
        c.pause()
    }

    /**
     * Home-button gesture. On Oreo–Android 11 there is no auto-enter, so PiP has
     * to be entered by hand here; Android 12+ enters it on its own through
     * `setAutoEnterEnabled`, which is why this short-circuits there.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val c = controller ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ) return
        // Home-gesture PiP needs all of these: the setting on, playing, not locked and the UI
        // ready.
        if (!c.settings.pipOnHome || !c.isPlaying || c.locked || c.phase != UiPhase.READY) return
        enterPip()
    }

    private fun enterPip() {
        // Failures are swallowed, so a refused or unsupported PiP request leaves the activity as
        // it was.
        runCatching { enterPictureInPictureMode(buildPipParams()) }
    }

    private fun buildPipParams(): PictureInPictureParams {
        val c = controller
        // Clamp to the range the system accepts for the PiP aspect ratio.
        val aspect = (c?.videoAspect ?: (16f / 9f)).coerceIn(0.42f, 2.39f)
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational((aspect * 1000).toInt(), 1000))
            .setActions(listOf(pipPlayPauseAction(c?.isPlaying == true)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter follows the live state, so `refreshPipParams` must run again whenever
            // playing, lock or the setting changes.
            builder.setAutoEnterEnabled(
                c?.isPlaying == true && c.settings.pipOnHome && !c.locked,
            )
            builder.setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    private fun pipPlayPauseAction(playing: Boolean): RemoteAction {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. `setPackage` keeps the
        // broadcast inside this app.
        val pending = PendingIntent.getBroadcast(
            this,
            0,
            Intent(ACTION_PIP_TOGGLE).setPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val icon = Icon.createWithResource(
            this,
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
        )
        val label = if (playing) "Pause" else "Play"
        return RemoteAction(icon, label, label, pending)
    }

    internal fun refreshPipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching { setPictureInPictureParams(buildPipParams()) }
    }

    private fun registerPipReceiver() {
        val filter = IntentFilter(ACTION_PIP_TOGGLE)
        // Not exported, so only this app's own PendingIntent can reach the toggle.
        ContextCompat.registerReceiver(
            this,
            pipReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        controller?.inPip = isInPictureInPictureMode
    }

    /** Entry from the in-player PiP button (not the home-button gesture). */
    fun requestEnterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) enterPip()
    }

    /**
     * Routes media buttons and D-pad keys into the engine.
     *
     * Media keys are handled only with `repeatCount == 0`, so a held button does
     * not toggle playback once per repeat.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        val c = controller
        // Media keys are not gated on the lock.
        if (c != null) {
            val action = MediaKeys.actionFor(keyCode)
            if (action != MediaKeyAction.None) {
                // Repeats are swallowed rather than falling through to the D-pad handling.
                if (event.repeatCount == 0 && c.handleMediaKey(action)) {
                    c.controlsVisible = true
                    return true
                }
                if (event.repeatCount > 0) return true
            }
        }
        // While locked, D-pad and Enter keys are not consumed and fall through to the default
        // handling.
        if (c != null && !c.locked) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    c.togglePlay(); c.controlsVisible = true; return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> { c.seekStep(false); c.controlsVisible = true; return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { c.seekStep(true); c.controlsVisible = true; return true }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    c.controlsVisible = true; c.poke(); return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Finishes the activity, telling the caller why. Only the first exit counts.
     */
    internal fun onPlayerFinished(exit: PlayerExit) {
        // Later exits after the first are ignored, so the result and `onExit` are set exactly
        // once.
        if (finishing) return
        finishing = true
        setResult(
            Activity.RESULT_OK,
            Intent().apply {
                when (exit) {
                    is PlayerExit.TryAnotherStream -> {
                        putExtra("exit_kind", "try_another")
                        putExtra("exit_media", exit.mediaId)
                        putExtra("exit_episode", exit.episodeId)
                        putExtra("exit_position", exit.positionMs)
                    }
                    is PlayerExit.PlayNext -> {
                        putExtra("exit_kind", "next")
                        putExtra("exit_media", exit.mediaId)
                        putExtra("exit_episode", exit.nextEpisodeId)
                    }
                    // A plain close still returns RESULT_OK, but with no extras at all.
                    PlayerExit.Closed -> Unit
                }
            },
        )
        // The exit callback fires before `finish()`.
        PlayerDependencies.onExit?.invoke(exit)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Wrapped because unregistering throws if registration never happened, as when
            // `onCreate` bailed out early.
            runCatching { unregisterReceiver(pipReceiver) }
        }
        controller?.release()
        // Cleared so any late callback, such as a PiP broadcast, finds no controller and does
        // nothing.
        controller = null
    }

    companion object {
        private const val ACTION_PIP_TOGGLE = "com.lorverix.app.player.PIP_TOGGLE"
    }
}
