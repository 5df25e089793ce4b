/*
 * Runs a Media3 ExoPlayer for the player screen and exposes its state as Compose-observable
 * properties that the UI reads and changes through public methods. The constructor builds the
 * player on a resolving data source that adds the stream's headers where HeaderPolicy allows, plus
 * a media session. start() then attaches listeners, sets the first media item and launches two
 * loops: a 250 ms sync of position, stall, sleep-timer and stats state, and a one-second progress
 * report. Player callbacks feed track discovery and auto-selection, error classification with
 * retry or an error screen, and the end-of-episode advance. Episode and stream switches go through
 * the PlayerDependencies gateway and end in applyRequest, which resets per-stream state before
 * loading the new item; release() comes last, and several entry points check it and return early.
 */
package com.lorverix.app.ui.player

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import com.lorverix.app.data.party.PartyController
import com.lorverix.app.domain.party.PartyLogic
import com.lorverix.app.domain.party.PartyLocalPlayback
import com.lorverix.app.domain.party.PartyPlaybackState
import com.lorverix.app.ui.player.logic.AutoSubtitleMode
import com.lorverix.app.ui.player.logic.ErrorClassifier
import com.lorverix.app.ui.player.logic.ErrorKind
import com.lorverix.app.ui.player.logic.HeaderPolicy
import com.lorverix.app.ui.player.logic.Languages
import com.lorverix.app.ui.player.logic.MediaKeyAction
import com.lorverix.app.ui.player.logic.NextEpisodeTiming
import com.lorverix.app.ui.player.logic.PlaybackStats
import com.lorverix.app.ui.player.logic.ProgressThrottle
import com.lorverix.app.ui.player.logic.RememberedAudio
import com.lorverix.app.ui.player.logic.RetryPolicy
import com.lorverix.app.ui.player.logic.SelectionPrefs
import com.lorverix.app.ui.player.logic.SleepChoice
import com.lorverix.app.ui.player.logic.SleepTimer
import com.lorverix.app.ui.player.logic.StallDetector
import com.lorverix.app.ui.player.logic.SubtitleChoice
import com.lorverix.app.ui.player.logic.SubtitleFormat
import com.lorverix.app.ui.player.logic.TimeFormat
import com.lorverix.app.ui.player.logic.TrackInfo
import com.lorverix.app.ui.player.logic.TrackKind
import com.lorverix.app.ui.player.logic.TrackLabels
import com.lorverix.app.ui.player.logic.TrackSelection
import com.lorverix.app.ui.player.logic.withAudio
import com.lorverix.app.ui.player.logic.withSubtitle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything the player screen does, in one observable state machine.
 *
 * Threading: every player call happens on the main thread. Network calls come
 * back to it before touching the player.
 */
class PlayerController(
    internal val activity: PlayerActivity,
    initialRequest: PlaybackRequest,
    /** The Watch Party hub, or null when this playback is solo. */
    val party: PartyController? = null,
) {
    /**
     * Read from PlayerDependencies on every access rather than cached, so each save goes to
     * whatever provider is installed at that moment.
     */
    private val provider: PlayerSettingsProvider
        get() = PlayerDependencies.settingsProvider
    /**
     * Every coroutine here (polling loops, HUD timers, subtitle preparation, switches) runs in the
     * activity's lifecycle scope and is cancelled with it.
     */
    private val scope get() = activity.lifecycleScope
    /**
     * Looked up on each use; only the volume methods need it.
     */
    private val audioManager get() = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Whether a gateway is available for switching streams and episodes. */
    val canSwitch: Boolean get() = PlayerDependencies.gateway != null

    // ---- observable state --------------------------------------------------

    var request by mutableStateOf(initialRequest)
        private set
    /**
     * Starts from the provider's current settings; after that it changes only through
     * updateSettings, saveSettings and cycleAspect.
     */
    var settings by mutableStateOf(provider.current())
        private set

    /**
     * LOADING until the first STATE_READY, RECONNECTING while a network retry waits, ERROR after
     * showError; retry and applyRequest put it back to LOADING.
     */
    var phase by mutableStateOf(UiPhase.LOADING)
        private set
    var buffering by mutableStateOf(false)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    /**
     * Polled by sync, which skips it while a scrub preview is shown; seekTo also writes it at once
     * so the UI moves before the next poll.
     */
    var positionMs by mutableLongStateOf(0L)
        private set
    /**
     * Stays 0 while the player reports C.TIME_UNSET, and several checks below treat 0 as
     * "unknown".
     */
    var durationMs by mutableLongStateOf(0L)
        private set
    var bufferedMs by mutableLongStateOf(0L)
        private set
    /**
     * The user's chosen rate; a press-and-hold runs at 2x without touching this, so the UI keeps
     * showing the chosen rate.
     */
    var speed by mutableFloatStateOf(1f)
        private set
    /**
     * Starts at the saved default; cycleAspect advances it and saves the new default.
     */
    var aspect by mutableStateOf(settings.aspectDefault)
        private set

    var error by mutableStateOf<ErrorInfo?>(null)
        private set
    /**
     * Copies retryAttempt when a retry is scheduled, so the reconnect screen can show which
     * attempt is running.
     */
    var reconnectAttempt by mutableStateOf(0)
        private set
    var reconnectSecondsLeft by mutableStateOf(0)
        internal set

    /**
     * Rebuilt on every onTracksChanged. Keys are "groupIndex:trackIndex" and mean something only
     * against the trackRefs of that same refresh.
     */
    var audioTracks by mutableStateOf(listOf<TrackInfo>())
        private set
    var subtitleTracks by mutableStateOf(listOf<TrackInfo>())
        private set
    var audioLabels by mutableStateOf(mapOf<String, String>())
        private set
    var subtitleLabels by mutableStateOf(mapOf<String, String>())
        private set
    var selectedAudioKey by mutableStateOf<String?>(null)
        private set
    /**
     * Null whenever the text track type is disabled, even if the player still reports a text track
     * as selected.
     */
    var selectedSubtitleKey by mutableStateOf<String?>(null)
        private set

    /**
     * Clamped to ±30 s by setSubtitleDelay, which also copies it into delayHolder so readers of
     * the holder see the same value.
     */
    var subtitleDelayMs by mutableLongStateOf(0L)
        private set
    val delayHolder = SubtitleDelayHolder()

    /**
     * Recomputed on every sync from position, duration and the next-episode settings.
     */
    var nextPhase by mutableStateOf<NextEpisodeTiming.Phase>(NextEpisodeTiming.Phase.Hidden)
        private set

    /** Video width/height. */
    var videoAspect by mutableFloatStateOf(16f / 9f)
        private set

    /** True while in system picture-in-picture. */
    var inPip by mutableStateOf(false)

    /** Screen lock: while on, only the unlock button responds to touches. */
    var locked by mutableStateOf(false)

    var controlsVisible by mutableStateOf(true)
    /**
     * Bumped by poke() on transport actions; each interaction gives observers a new value even
     * when nothing else changed.
     */
    var interactionTick by mutableLongStateOf(0L)
        private set
    var panelTab by mutableStateOf<PanelTab?>(null)
    var hud by mutableStateOf<String?>(null)
        private set
    var speedHold by mutableStateOf(false)
        private set
    /**
     * While non-null, sync leaves positionMs alone so the polled position does not fight the scrub
     * preview.
     */
    var scrubPreviewMs by mutableStateOf<Long?>(null)
    /**
     * Each SeekFeedback carries a rising id, so two identical steps in a row are still unequal
     * values and both reach the UI.
     */
    var seekFeedback by mutableStateOf<SeekFeedback?>(null)
        private set
    var subtitleBusyMessage by mutableStateOf<String?>(null)
        private set
    var resumedToast by mutableStateOf<String?>(null)
        private set
    var statsVisible by mutableStateOf(false)
    var stats by mutableStateOf(PlaybackStats())
        private set
    var sleepStatus by mutableStateOf<String?>(null)
        private set
    /**
     * Set when StallDetector reports a stall while playback is wanted, and cleared by sync as soon
     * as playback is no longer wanted.
     */
    var stallOffer by mutableStateOf(false)

    /**
     * Null while a list is loading and after every applyRequest, since a list belongs to the
     * request it was loaded for.
     */
    var streamList by mutableStateOf<StreamsSnapshot?>(null)
        internal set
    /**
     * True while a gateway request for an episode or stream is in flight; it blocks a second
     * switch and counts as not wanting playback for stall detection.
     */
    var switching by mutableStateOf(false)
        private set

    /**
     * Only the latest HUD timer is kept, so an older message's timeout cannot clear a newer
     * message.
     */
    private var hudJob: Job? = null

    // ---- engine ------------------------------------------------------------

    private val retryPolicy = RetryPolicy()
    private val throttle = ProgressThrottle()
    private val sleepTimer = SleepTimer()
    private val stall = StallDetector()

    /**
     * The session, player and listener are assigned once in init; the listener is attached only in
     * start().
     */
    private val session: MediaSession
    val player: ExoPlayer
    private val listener: Player.Listener

    /**
     * At most one pending reconnect; scheduleRetry and showError cancel the previous one.
     */
    private var retryJob: Job? = null
    /**
     * Set by dismissNext or by a sleep timer that stops at the end; it keeps onEnded from
     * autoplaying and is cleared per request.
     */
    private var nextDismissed = false
    /**
     * Audio auto-selection runs once per request, on the first refresh that has audio tracks; a
     * manual pick also sets it.
     */
    private var autoAudioDone = false
    /**
     * Once the user picks a subtitle or adds a file, subtitle auto-selection stops until
     * applyRequest resets this.
     */
    private var userTouchedSub = false
    /**
     * Signature of the text track list last auto-selected for; an unchanged list does not trigger
     * a new automatic choice.
     */
    private var lastAutoSubSignature: String? = null
    /**
     * Set on the first STATE_READY; until then no progress is reported, so a stream that fails to
     * load never overwrites the saved position.
     */
    private var hasPlayed = false
    /**
     * Guards playNextNow against running twice, for example once from the natural end and once
     * from a button.
     */
    private var advanced = false

    /** Headers as they stood when the last request applied. */
    @Volatile private var liveHeaders: Map<String, String> = initialRequest.headers

    /** Host of the current stream. */
    @Volatile private var streamHost: String? = HeaderPolicy.hostOf(initialRequest.url)

    /** Hosts reached only through a subtitle URL. */
    @Volatile private var subtitleOnlyHosts: Set<String> =
        initialRequest.externalSubtitles
            .mapNotNull { HeaderPolicy.hostOf(it.url) }.toSet() - setOfNotNull(streamHost)

    /**
     * URLs of external subtitles whose download failed; they are left out of every later media
     * item for this request.
     */
    private val failedSubtitleUrls = HashSet<String>()
    /**
     * After one strip-and-retry, activeExternal returns nothing, so no external subtitle is
     * attached again for this request.
     */
    private var strippedExternalOnce = false
    /** Local (on-device) subtitles, addressed by file id. */
    private val localSubtitles = ArrayList<LocalSubtitle>()
    /** Track key ("group:track") to its group and index in that group. */
    private val trackRefs = HashMap<String, Pair<Tracks.Group, Int>>()
    /**
     * Set first thing in release(); polling, reporting and party callbacks check it so they do not
     * touch a released player.
     */
    private var released = false

    // ---- lifecycle ---------------------------------------------------------

    init {
        // A failing start hook is swallowed so it cannot stop the player from being built.
        try {
            PlayerDependencies.onPlaybackStarting?.invoke(initialRequest)
        } catch (_: Throwable) {
        }
        val context = activity.applicationContext

        // Every networked source goes through here; the stream's headers are
        // added only where HeaderPolicy allows it.
        val http = OkHttpDataSource.Factory(PlayerDependencies.httpClient)
        // DefaultDataSource sends http(s) URIs to the OkHttp factory and opens file and content
        // URIs locally, which covers prepared subtitle files and user-picked files.
        val upstream = DefaultDataSource.Factory(context, http)
        // Resolves every DataSpec as it is opened, and reads liveHeaders and the host fields at
        // that moment, so after applyRequest the new stream's headers apply to the next request.
        val dataSource = ResolvingDataSource.Factory(upstream) { spec ->
            val headers = liveHeaders
            // The request is passed through unchanged when there are no headers, or when
            // HeaderPolicy refuses this URI's host and scheme given the stream host and the
            // subtitle-only hosts.
            if (headers.isEmpty() || !HeaderPolicy.shouldApply(
                    spec.uri.host, spec.uri.scheme, streamHost, subtitleOnlyHosts,
                )
            ) {
                spec
            } else {
                // Stream headers go in first and the request's own headers are laid over them, so
                // on a clash the request wins: Referer=A from the stream and Referer=B on the spec
                // sends B.
                val merged = LinkedHashMap<String, String>(headers)
                merged.putAll(spec.httpRequestHeaders)
                spec.buildUpon().setHttpRequestHeaders(merged).build()
            }
        }

        // Decoder fallback lets Media3 try another decoder when the first fails to initialise, and
        // handleAudioFocus makes the player request and give up focus itself. The headphone-unplug
        // and seek-step options are read from settings only here; seekStepSeconds 10 gives 10,000
        // ms increments.
        player = ExoPlayer.Builder(context, DelayedTextRenderersFactory(context, this).setEnableDecoderFallback(true))
            .setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(dataSource))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(settings.pauseOnHeadphoneUnplug)
            .setSeekBackIncrementMs(settings.seekStepSeconds * 1000L)
            .setSeekForwardIncrementMs(settings.seekStepSeconds * 1000L)
            .build()

        // Text starts disabled; auto-selection turns it on when wanted.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .setPreferredAudioLanguages(*settings.preferredAudioLanguages.toTypedArray())
            .build()
        // Both the observable speed and the player start at the default, so the UI matches from
        // the first frame.
        speed = settings.defaultSpeed
        player.playbackParameters = PlaybackParameters(settings.defaultSpeed)

        // The nanoTime suffix gives each controller its own session id; Media3 rejects a second
        // session with an id still in use.
        val builder = MediaSession.Builder(activity, player).setId("lorverix-player-${System.nanoTime()}")
        // A session activity is set only when PlayerService supplies one.
        PlayerService.sessionActivity(context)?.let(builder::setSessionActivity)
        session = builder.build()
        // The hub is handed the session here and told to clear it in release(); on natural end it
        // is stopped first.
        PlayerSessionHub.publish(context, session)

        // Built here but attached only in start(), so no callback arrives before the controller
        // has started.
        listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Updated on every state change, so any state other than STATE_BUFFERING clears
                // it.
                buffering = state == Player.STATE_BUFFERING
                when (state) {
                    Player.STATE_READY -> {
                        // Only a loading or reconnecting screen turns READY; an ERROR phase stays
                        // until retry() or a new request.
                        if (phase == UiPhase.LOADING || phase == UiPhase.RECONNECTING) {
                            phase = UiPhase.READY
                        }
                        hasPlayed = true
                    }
                    Player.STATE_ENDED -> {
                        // The hub is stopped before onEnded, which may close the player or load
                        // the next episode.
                        PlayerSessionHub.stop(activity.applicationContext)
                        onEnded()
                    }
                }
                // Syncs at once instead of waiting for the next 250 ms poll.
                sync()
            }

            override fun onIsPlayingChanged(value: Boolean) {
                isPlaying = value
                // The callback is cleared before it is invoked, so it runs once even if it
                // triggers another playing change.
                if (value) onFirstPlayback?.let { it.also { onFirstPlayback = null }() }
                // Each pause or stop after playback has begun writes the position at once,
                // bypassing the throttle's interval.
                if (!value && hasPlayed) maybeReport(force = true)
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // A seek is the user telling us where they are. Always write it.
                if (reason == Player.DISCONTINUITY_REASON_SEEK && hasPlayed) maybeReport(force = true)
            }

            // Each track change rebuilds the lists and reruns auto-selection.
            override fun onTracksChanged(tracks: Tracks) = refreshTracks(tracks)

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Width times pixel aspect ratio over height: 1440×1080 with a 4:3 pixel ratio
                // gives 1920/1080, about 1.78. Zero sizes are ignored and the last ratio is kept.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    videoAspect = videoSize.width * videoSize.pixelWidthHeightRatio /
                        videoSize.height
                }
            }

            // Every player error goes through handleError, which may drop a subtitle, retry or
            // show the error screen.
            override fun onPlayerError(playbackException: PlaybackException) = handleError(playbackException)
        }
    }

    /** Invoked once, the first time playback starts. */
    var onFirstPlayback: (() -> Unit)? = null

    /**
     * Calling it again does nothing; it must come before any playback, since it sets the first
     * media item.
     */
    fun start() {
        if (started) return
        started = true
        // The party hub gets a supplier of the local snapshot and a callback for remote state.
        party?.bind({ partyLocalPlayback() }, ::applyPartyRemote)
        player.addListener(listener)
        // Dropped frames add up over this controller's whole life, across switches; bandwidth
        // keeps only the latest estimate.
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
                this@PlayerController.droppedFrames += droppedFrames
            }

            override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
                bandwidthBps = bitrateEstimate
            }
        })
        // Saved so release() can restore it; a negative value is the window's "follow system
        // brightness".
        originalBrightness = activity.window.attributes.screenBrightness
        // The start position is clamped to 0 or more; external subtitles are attached later, once
        // they have been prepared.
        scope.launch {
            // External subtitles attach once they are prepared.
            player.setMediaItem(buildItem(), request.startPositionMs.coerceAtLeast(0L))
            player.playWhenReady = true
            player.prepare()
            attachExternalSubtitlesLater()
            // The toast appears only when resuming more than 5 s in, and clears after 2.5 s.
            if (request.startPositionMs > 5000L) {
                resumedToast = "Resumed at ${TimeFormat.clock(request.startPositionMs)}"
                delay(2500)
                resumedToast = null
            }
        }
        scope.launch {
            // Polls for as long as the lifecycle scope lives, but only while the activity is at
            // least STARTED.
            while (true) {
                delay(250)
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) sync()
            }
        }
        scope.launch {
            // Once a second during playback an unforced report is offered, and ProgressThrottle
            // decides whether it is written.
            while (true) {
                delay(1_000)
                if (player.isPlaying) maybeReport(force = false)
            }
        }
    }

    private var started = false

    private var originalBrightness = -1f

    /**
     * Idempotent. The final report is sent before player.release(), because it reads the player's
     * position and state.
     */
    fun release() {
        if (released) return
        released = true
        party?.close()
        retryJob?.cancel()
        streamsJob?.cancel()
        switchJob?.cancel()
        // reportFinal does not check released or the throttle, so it still writes after the flag
        // is set above.
        reportFinal()
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = originalBrightness }
        PlayerSessionHub.clear(activity.applicationContext, session)
        session.release()
        player.release()
    }

    // ---- polling -----------------------------------------------------------

    private fun sync() {
        // Both polling loops call in here, so this check keeps them off a released player.
        if (released) return
        isPlaying = player.isPlaying
        // Unknown duration becomes 0, which NextEpisodeTiming, the sleep timer and seekTo all read
        // as "unknown".
        durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        // Negative positions are clamped to 0.
        if (scrubPreviewMs == null) positionMs = player.currentPosition.coerceAtLeast(0L)
        bufferedMs = player.bufferedPosition.coerceAtLeast(0L)
        // After playing more than 5 s past the last error position, the retry count resets: an
        // error at 60,000 ms and playback at 65,001 ms mean the next failure starts from the first
        // delay again.
        if (isPlaying && retryAttempt > 0 && positionMs - lastErrorPositionMs > 5000) retryAttempt = 0
        // Autoplay counts only when autoPlayNext is on and askBeforeNext is off; the countdown is
        // passed in ms, so 10 s becomes 10,000.
        nextPhase = NextEpisodeTiming.phase(
            positionMs, durationMs, request.nextEpisode != null, nextDismissed,
            settings.autoPlayNext && !settings.askBeforeNext,
            settings.nextCountdownSec * 1000L,
        )
        val now = System.currentTimeMillis()
        // Playback is wanted while loading, or while buffering with playWhenReady set, but never
        // during an error, a reconnect or a switch.
        val wantsPlay = phase != UiPhase.ERROR && phase != UiPhase.RECONNECTING && !switching &&
            (phase == UiPhase.LOADING || (player.playbackState == Player.STATE_BUFFERING && player.playWhenReady))
        // The stall offer is raised when the detector trips during wanted playback.
        if (stall.tick(now, wantsPlay)) stallOffer = true
        if (!wantsPlay && stallOffer) stallOffer = false
        sleepTimer.active?.let { choice ->
            if (sleepTimer.tick(now, positionMs, durationMs)) {
                // A sleep timer that ends on "episode" must not roll into the
                // next episode and autoplay it.
                if (durationMs > 0 && durationMs - positionMs <= 1500) nextDismissed = true
                player.pause()
                showHud("Sleep timer: paused")
                sleepStatus = null
            } else sleepStatus = SleepTimer.status(choice, sleepTimer.remainingMs(now))
        }
        // Stats are gathered only while the overlay is visible.
        if (statsVisible) stats = collectStats()
    }

    // ---- diagnostics -------------------------------------------------------

    private var droppedFrames = 0
    private var bandwidthBps = 0L
    private var lastErrorPositionMs = 0L

    /**
     * Video bitrate falls back to the average bitrate and then to 0. Codec names prefer the codecs
     * string and then the MIME subtype ("video/avc" gives "avc"). Buffer ahead is never negative.
     */
    private fun collectStats(): PlaybackStats {
        val video = player.videoFormat
        val audio = player.audioFormat
        return PlaybackStats(
            width = video?.width ?: 0,
            height = video?.height ?: 0,
            videoBitrate = video?.bitrate?.takeIf { it > 0 }
                ?: video?.averageBitrate?.takeIf { it > 0 } ?: 0,
            frameRate = video?.frameRate?.takeIf { it > 0 } ?: 0f,
            videoCodec = video?.codecs ?: video?.sampleMimeType?.substringAfter('/'),
            audioCodec = TrackLabels.codecName(audio?.codecs ?: audio?.sampleMimeType)
                ?: audio?.codecs ?: audio?.sampleMimeType?.substringAfter('/'),
            droppedFrames = droppedFrames,
            bufferAheadMs = (player.bufferedPosition - player.currentPosition).coerceAtLeast(0),
            bandwidthBps = bandwidthBps,
        )
    }

    // ---- sleep timer / Watch Party ----------------------------------------

    val sleepChoice get() = sleepTimer.active

    /**
     * The timer starts now, and the status is worked out at once so the HUD shows the remaining
     * time.
     */
    fun startSleep(choice: SleepChoice) {
        sleepTimer.start(choice, System.currentTimeMillis())
        sleepStatus = SleepTimer.status(choice, sleepTimer.remainingMs(System.currentTimeMillis()))
        showHud(sleepStatus ?: "Sleep timer set")
    }

    /**
     * Clears the timer and its status line and tells the user.
     */
    fun cancelSleep() { sleepTimer.cancel(); sleepStatus = null; showHud("Sleep timer off") }

    // ---- media items -------------------------------------------------------

    private fun activeExternal(): List<Pair<Int, ExternalSubtitle>> =
        request.externalSubtitles.withIndex().filter {
            // Each subtitle keeps its index in the request list, so "ext:i" ids map back after
            // filtering: with three subtitles and the second failed, this yields (0, a) and (2,
            // c).
            it.value.url !in failedSubtitleUrls && !strippedExternalOnce
        }.map { it.index to it.value }

    /** Prepares the external subtitles off the main thread, then attaches them if the stream is unchanged. */
    private fun attachExternalSubtitlesLater() {
        // With no external subtitles, nothing waits; buildItem already includes none.
        if (request.externalSubtitles.isEmpty()) return
        // The stream URL is captured so that a result for an earlier stream can be recognised and
        // dropped.
        val forUrl = request.url
        scope.launch {
            val prepared = prepareExternalSubtitles()
            // A result that arrives after release or after a stream change is thrown away.
            if (released || request.url != forUrl) return@launch
            preparedSubs = prepared
            externalReady = true
            // A rebuild happens only if something was prepared and an item is already set;
            // otherwise the first buildItem picks the files up.
            if (prepared.isNotEmpty() && player.currentMediaItem != null) rebuildKeepingPosition()
        }
    }

    /**
     * Assembles the item from the current request, the prepared or raw external subtitles, the
     * local files, a MIME hint and the title metadata.
     */
    private fun buildItem(): MediaItem {
        val subs = mutableListOf<MediaItem.SubtitleConfiguration>()
        // Until preparation finishes, external subtitles are left out entirely, so the first item
        // plays without them.
        val external = if (externalReady || request.externalSubtitles.isEmpty()) activeExternal() else emptyList()
        for ((index, sub) in external) {
            // A prepared local file is used when there is one; otherwise the raw URL, with its
            // MIME guessed from the extension and SubRip as the last resort.
            val prepared = preparedSubs[index]
            val mime = prepared?.mime ?: SubtitleFormat.fromExtension(sub.url) ?: MimeTypes.APPLICATION_SUBRIP
            val uri = prepared?.let { Uri.fromFile(it.file) } ?: Uri.parse(sub.url)
            // The id "ext:index" set here is what formatIdOf and refreshTracks later read back.
            subs += MediaItem.SubtitleConfiguration.Builder(uri)
                .setMimeType(mime)
                .setLanguage(Languages.base(sub.language))
                .setLabel(sub.label ?: sub.sourceName)
                .setId("ext:$index")
                .build()
        }
        // Local files carry their "file:n" id the same way.
        for (local in localSubtitles) subs += MediaItem.SubtitleConfiguration.Builder(local.uri)
            .setMimeType(local.mime).setLabel(local.label).setId(local.id).build()

        // The MIME type comes from the path without its query, case-insensitively:
        // ".../master.M3U8?t=1" gives HLS. With no match it stays unset and Media3 infers the
        // type.
        val mime = when {
            request.url.substringBefore('?').lowercase().endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            request.url.substringBefore('?').lowercase().endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            request.url.substringBefore('?').lowercase().let { it.endsWith(".ism") || it.endsWith(".isml") } ->
                MimeTypes.APPLICATION_SS
            else -> null
        }
        val item = MediaItem.Builder()
            .setUri(request.url)
            .setMediaId(request.mediaId)
        if (mime != null) item.setMimeType(mime)
        val metadata = MediaMetadata.Builder()
            .setTitle(request.title)
            .setSubtitle(request.subtitleLine)
            .build()
        return item.setMediaMetadata(metadata).setSubtitleConfigurations(subs).build()
    }

    /**
     * Keyed by index in the request's subtitle list; it is replaced only as a whole, by
     * preparation or by applyRequest.
     */
    private var preparedSubs: Map<Int, PreparedSub> = emptyMap()
    private var externalReady = false

    /**
     * Unlike activeExternal, this filter ignores strippedExternalOnce; only failed URLs are left
     * out.
     */
    private suspend fun prepareExternalSubtitles(): Map<Int, PreparedSub> {
        val external = request.externalSubtitles.withIndex()
            .filter { it.value.url !in failedSubtitleUrls }
        if (external.isEmpty()) return emptyMap()
        // The cache lives under the app's cache dir; files older than six hours are deleted and
        // any error there is ignored.
        val cacheDir = File(activity.cacheDir, "subs").apply { mkdirs() }
        // Drop cached subtitle files older than six hours.
        runCatching {
            cacheDir.listFiles()
                ?.filter { System.currentTimeMillis() - it.lastModified() > 6 * 60 * 60 * 1000L }
                ?.forEach { it.delete() }
        }
        // The host and headers are copied on the main thread so the IO work uses the values of the
        // stream it started for.
        val streamHost = streamHost
        val liveHeaders = liveHeaders
        return withContext(Dispatchers.IO) {
            awaitExternalSubtitles(external, streamHost, liveHeaders, cacheDir)
        }
    }

    /**
     * Swap the media item without losing position, play state or the chosen
     * subtitle, which is picked again once the tracks come back.
     */
    private fun rebuildKeepingPosition() {
        // Position and playWhenReady are carried over. An already pending subtitle id wins over
        // the current selection, and refreshTracks re-selects it once the new tracks arrive.
        val at = player.currentPosition
        val wasPlaying = player.playWhenReady
        pendingSelectSubId = pendingSelectSubId ?: currentSubtitleFormatId()
        player.setMediaItem(buildItem(), at)
        player.playWhenReady = wasPlaying
        player.prepare()
    }

    /**
     * Null when no subtitle is selected or its key is no longer in trackRefs.
     */
    private fun currentSubtitleFormatId(): String? =
        selectedSubtitleKey?.let { trackRefs[it]?.let { (g, i) -> formatIdOf(g, i) } }

    /**
     * The id buildItem gave a track ("ext:3", "file:0"). Media3 merges the side-loaded subtitles in
     * as further periods and prefixes each format id with the period's index ("1:ext:3").
     */
    private fun formatIdOf(group: Tracks.Group, index: Int): String? =
        group.getTrackFormat(index).id?.replace(MERGED_PERIOD_PREFIX, "")

    // ---- track discovery & selection --------------------------------------

    private fun refreshTracks(tracks: Tracks) {
        // Only audio and text groups are listed, and unsupported tracks are skipped. trackRefs is
        // cleared first, so keys from an earlier refresh no longer resolve.
        val audio = mutableListOf<TrackInfo>()
        val text = mutableListOf<TrackInfo>()
        trackRefs.clear()
        var selectedA: String? = null
        var selectedS: String? = null
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                if (!group.isTrackSupported(trackIndex)) continue
                val format = group.getTrackFormat(trackIndex)
                // The key joins group and track index, for example "2:0" for the first track of
                // the third group.
                val key = "$groupIndex:$trackIndex"
                trackRefs[key] = group to trackIndex
                val label = format.label
                val flags = format.roleFlags
                if (group.type == C.TRACK_TYPE_AUDIO) {
                    audio += TrackInfo(
                        key = key, kind = TrackKind.AUDIO, language = format.language,
                        rawLabel = label, channelCount = format.channelCount,
                        codec = format.codecs ?: format.sampleMimeType,
                        isDefault = format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0,
                    )
                    if (group.isTrackSelected(trackIndex)) selectedA = key
                } else {
                    val formatId = formatIdOf(group, trackIndex).orEmpty()
                    // A format id of "ext:3" points at entry 3 of the request's list, whose
                    // language and label fill in what the format lacks; a "file:" id marks a
                    // user-added file.
                    val entryIndex = formatId.takeIf { it.startsWith("ext:") }?.removePrefix("ext:")?.toIntOrNull()
                    val extEntry = entryIndex?.let { request.externalSubtitles.getOrNull(it) }
                    val hasFileId = formatId.startsWith("file:")
                    text += TrackInfo(
                        key = key, kind = TrackKind.TEXT,
                        language = format.language ?: extEntry?.language,
                        rawLabel = label ?: extEntry?.label,
                        isDefault = format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0,
                        isForced = format.selectionFlags and C.SELECTION_FLAG_FORCED != 0 ||
                            TrackLabels.looksForced(label),
                        isSdh = flags and (C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_TRANSCRIBES_DIALOG) != 0 ||
                            TrackLabels.looksSdh(label),
                        isExternal = extEntry != null || hasFileId,
                        sourceName = extEntry?.sourceName ?: if (hasFileId) "File" else null,
                        sourceOrder = extEntry?.sourceOrder ?: 0,
                        hashMatched = extEntry?.hashMatched ?: false,
                    )
                    if (group.isTrackSelected(trackIndex)) selectedS = key
                }
            }
        }
        audioTracks = audio
        subtitleTracks = text
        audioLabels = TrackLabels.audioLabels(audio)
        subtitleLabels = TrackLabels.subtitleLabels(text)
        selectedAudioKey = selectedA
        // A disabled text type means no subtitle is shown, so none is reported as selected.
        selectedSubtitleKey = if (player.trackSelectionParameters.disabledTrackTypes
                .contains(C.TRACK_TYPE_TEXT)
        ) null else selectedS
        // A pending id stays until a refresh contains a track with that format id; on a hit it is
        // applied without being remembered.
        pendingSelectSubId?.let { wantedId ->
            val hit = text.firstOrNull { trackRefs[it.key]?.let { (g, i) -> formatIdOf(g, i) } == wantedId }
            if (hit != null) { pendingSelectSubId = null; applySubtitle(hit.key, remember = false) }
        }

        runAutoSelection(audio, text, selectedA)
    }

    /**
     * Maps the screen settings into the SelectionPrefs that TrackSelection reads.
     */
    private fun prefs() = SelectionPrefs(
        audioLanguages = settings.preferredAudioLanguages,
        subtitleLanguages = settings.preferredSubtitleLanguages,
        mode = when (settings.subtitleMode) {
            SubtitleMode.ALWAYS_ON -> AutoSubtitleMode.ALWAYS_ON
            SubtitleMode.FORCED_ONLY -> AutoSubtitleMode.FORCED_ONLY
            SubtitleMode.OFF_UNLESS_NEEDED -> AutoSubtitleMode.OFF_UNLESS_NEEDED
        },
        preferSdh = settings.preferSdhSubtitles,
        autoUseExternal = settings.autoFetchExternalSubtitles,
    )

    /**
     * Audio is auto-picked once per request: the remembered language first, then the preferred
     * languages, applied only if it differs from the player's choice. Subtitles follow unless the
     * user has chosen one.
     */
    private fun runAutoSelection(audio: List<TrackInfo>, text: List<TrackInfo>, selectedA: String?) {
        var selectedAudio = selectedA
        // Memory is keyed by type and media id, so every episode of a title shares one choice.
        val choice = PlayerDependencies.trackMemory.get(memoryKey())
        if (!autoAudioDone && audio.isNotEmpty()) {
            autoAudioDone = true
            val remembered = RememberedAudio.pick(audio, choice?.audioLanguage)
            val key = remembered ?: TrackSelection.chooseAudio(audio, settings.preferredAudioLanguages)
            if (key != null && key != selectedAudio) {
                applyAudio(key)
                selectedAudio = key
            }
        }
        // Subtitles are auto-chosen only after audio tracks exist, because the choice depends on
        // the audio language.
        if (userTouchedSub || audio.isEmpty() || text.isEmpty()) return
        // Each track's key and format id form the signature, so a rebuild that changes ids reruns
        // the choice while a repeat refresh does not.
        val signature = text.joinToString("|") { "${it.key}:${trackRefs[it.key]?.let { (g, i) -> g.getTrackFormat(i).id }}" }
        if (signature == lastAutoSubSignature) return
        lastAutoSubSignature = signature
        val prefs = prefs()
        // A remembered choice counts only if it says "off" or names a language.
        val remembered = if (choice == null || (!choice.subtitleOff && choice.subtitleLanguage == null)) null else choice
        val auto = remembered?.let {
            TrackSelection.applyRemembered(text, it.subtitleLanguage, it.subtitleOff, prefs)
        } ?: TrackSelection.chooseSubtitle(
            text, TrackSelection.audioLanguage(audio, selectedAudio), prefs)
        // Off applies nothing here, so text keeps its current state, disabled since construction
        // unless a track was applied.
        when (auto) {
            is SubtitleChoice.Track -> applySubtitle(auto.key, remember = false)
            SubtitleChoice.Off -> Unit
        }
    }

    /**
     * Setting an override for the type replaces any earlier audio override; an unknown key changes
     * nothing.
     */
    private fun applyAudio(key: String) {
        val (group, index) = trackRefs[key] ?: return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
            .build()
        selectedAudioKey = key
    }

    /** User chose an audio track; its language is remembered for this title. */
    fun selectAudio(key: String) {
        // A manual pick also ends audio auto-selection for this request.
        autoAudioDone = true
        applyAudio(key)
        audioTracks.firstOrNull { it.key == key }?.language?.let { lang ->
            PlayerDependencies.trackMemory.put(memoryKey(), PlayerDependencies.trackMemory.get(memoryKey()).withAudio(lang))
        }
    }

    /**
     * A null key clears text overrides and disables text; otherwise text is enabled and overridden
     * to that track. An unknown key returns before any state changes.
     */
    private fun applySubtitle(key: String?, remember: Boolean) {
        val builder = player.trackSelectionParameters.buildUpon()
        if (key == null) {
            builder.clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            val (group, index) = trackRefs[key] ?: return
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
        }
        player.trackSelectionParameters = builder.build()
        selectedSubtitleKey = key
        if (remember) {
            // The remembered language comes from the track list, and a null key is stored as
            // "subtitles off".
            val lang = key?.let { subtitleTracks.firstOrNull { t -> t.key == it }?.language }
            PlayerDependencies.trackMemory.put(memoryKey(), PlayerDependencies.trackMemory.get(memoryKey()).withSubtitle(lang, key == null))
        }
    }

    private data class LocalSubtitle(val id: String, val uri: Uri, val label: String, val mime: String)

    /**
     * A manual choice ends subtitle auto-selection and is remembered for the title.
     */
    fun selectSubtitle(key: String?) {
        userTouchedSub = true
        applySubtitle(key, remember = true)
    }

    /**
     * Format id to select once the tracks come back from a rebuild.
     */
    private var pendingSelectSubId: String? = null

    fun addSubtitleFile(uri: Uri) {
        scope.launch {
            subtitleBusyMessage = "Loading subtitle..."
            // The file is read on the IO dispatcher; a non-null result is used as label, MIME type
            // and URI, in that order.
            val read = withContext(Dispatchers.IO) { AddSubtitleFileResultLambda(this@PlayerController, uri)() }
            if (read != null) {
                // Ids count up from the list size: with two files already added, the next is
                // "file:2".
                val id = "file:${localSubtitles.size}"
                localSubtitles += LocalSubtitle(id, read.third, read.first, read.second)
                userTouchedSub = true
                pendingSelectSubId = id
                rebuildKeepingPosition()
                // The id is set again after the rebuild, so it is still pending when the new
                // tracks arrive.
                pendingSelectSubId = id
                subtitleBusyMessage = null
            } else {
                subtitleBusyMessage = "This subtitle couldn't be read"
                delay(2500)
                subtitleBusyMessage = null
            }
        }
    }

    // ---- subtitle delay ----------------------------------------------------

    fun adjustSubtitleDelay(deltaMs: Long) {
        // Adds to the current delay; setSubtitleDelay clamps the sum.
        setSubtitleDelay(subtitleDelayMs + deltaMs)
    }

    fun setSubtitleDelay(ms: Long) {
        // Clamped to ±30 s: 29,500 plus 1,000 gives 30,000.
        subtitleDelayMs = ms.coerceIn(-30_000, 30_000)
        delayHolder.delayMs = subtitleDelayMs
    }

    // ---- transport ---------------------------------------------------------

    fun togglePlay() {
        // While the player holds an error, the play button means retry.
        if (player.playerError != null) {
            retry()
            return
        }
        when {
            // A finished video restarts from the beginning.
            player.playbackState == Player.STATE_ENDED -> { player.seekTo(0); player.play() }
            // playWhenReady counts as playing, so a tap during buffering pauses.
            player.isPlaying || player.playWhenReady -> player.pause()
            else -> player.play()
        }
        poke()
    }

    fun play() { player.play() }

    fun pause() { player.pause() }

    fun seekTo(ms: Long) {
        // Clamped to the duration when known, otherwise only to 0 or more; positionMs updates at
        // once.
        val target = ms.coerceIn(0L, if (durationMs > 0) durationMs else Long.MAX_VALUE)
        player.seekTo(target)
        positionMs = target
        poke()
    }

    /**
     * Steps from the player's live position, not the polled positionMs.
     */
    fun seekBy(deltaMs: Long) = seekTo(player.currentPosition + deltaMs)

    fun seekStep(forward: Boolean) {
        // Seek step and feedback use the same seconds setting; the id bump makes the feedback a
        // new value.
        val sec = settings.seekStepSeconds
        seekBy(if (forward) sec * 1000L else -sec * 1000L)
        feedbackId++
        seekFeedback = SeekFeedback(forward, sec, feedbackId)
    }

    /**
     * The long skip always goes forward.
     */
    fun skipLong() { val s = settings.longSkipSeconds; seekBy(s * 1000L); feedbackId++; seekFeedback = SeekFeedback(true, s, feedbackId) }

    private var feedbackId = 0L

    /**
     * Media keys from headsets, remotes or the session. Next/Previous only act
     * when there is such an episode; Stop ends the player. Returns whether the
     * key was consumed.
     */
    fun handleMediaKey(action: MediaKeyAction): Boolean = when (action) {
        MediaKeyAction.TogglePlay -> { togglePlay(); true }
        MediaKeyAction.Play -> { play(); poke(); true }
        MediaKeyAction.Pause -> { pause(); poke(); true }
        MediaKeyAction.SeekForward -> { seekStep(true); true }
        MediaKeyAction.SeekBack -> { seekStep(false); true }
        // Next and Previous are not consumed when no such episode exists, so the key can pass on.
        MediaKeyAction.Next -> if (request.nextEpisode != null) { skipToNext(); true } else false
        MediaKeyAction.Previous -> if (request.previousEpisode != null) { playPrevious(); true } else false
        // Stop hands control back to the activity as a normal close.
        MediaKeyAction.Stop -> { activity.onPlayerFinished(PlayerExit.Closed); true }
        MediaKeyAction.None -> false
    }

    /**
     * Clamped to 0.25x–3x and not saved.
     */
    fun changeSpeed(value: Float) {
        speed = value.coerceIn(0.25f, 3f)
        player.playbackParameters = PlaybackParameters(speed)
    }

    /**
     * The rate to return to when a speed hold ends.
     */
    private var speedBeforeHold = 1f

    /** Press-and-hold plays at 2x until released. */
    fun beginSpeedHold() {
        // The chosen speed is saved first; the speed field itself is not changed.
        speedBeforeHold = speed
        speedHold = true
        player.playbackParameters = PlaybackParameters(2f)
    }

    fun endSpeedHold() {
        // Does nothing unless a hold is active, so a stray release leaves the speed alone.
        if (!speedHold) return
        speedHold = false
        player.playbackParameters = PlaybackParameters(speedBeforeHold)
    }

    /**
     * Steps through the modes in declared order and wraps from the last back to the first; each
     * step is saved as the new default.
     */
    fun cycleAspect() {
        val all = AspectMode.entries
        aspect = all[(aspect.ordinal + 1) % all.size]
        showHud("Aspect: ${aspect.label}")
        saveSettings(settings.copy(aspectDefault = aspect))
    }

    /**
     * Records an interaction for observers of interactionTick.
     */
    fun poke() { interactionTick++ }

    // ---- settings ----------------------------------------------------------

    /** Update one slice of settings and persist. */
    fun updateSettings(persist: Boolean = true, transform: PlayerSettings.() -> PlayerSettings) {
        // State updates even if saving fails, since save errors are swallowed.
        settings = settings.transform()
        if (persist) runCatching { provider.save(settings) }
    }

    /** Replace the settings and save them. */
    private fun saveSettings(next: PlayerSettings) {
        settings = next
        runCatching { provider.save(next) }
    }

    /** Persist the current settings. */
    fun persistSettings() {
        runCatching { provider.save(settings) }
    }

    // ---- brightness & volume ----------------------------------------------

    fun showHud(text: String) {
        // Each new message cancels the previous timer; the latest message clears after 900 ms.
        hud = text
        hudJob?.cancel()
        hudJob = scope.launch { delay(900); hud = null }
    }

    /**
     * The window override is used when set; otherwise the system setting scaled from 0–255 (128
     * gives about 0.5), or 0.5 if it cannot be read.
     */
    fun currentBrightness(): Float =
        activity.window.attributes.screenBrightness.takeIf { it >= 0 } ?: runCatching {
            Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
        }.getOrDefault(0.5f)

    fun setBrightness(value: Float) {
        val attrs = activity.window.attributes
        // The window value stays in 0.01–1, while the HUD shows the value as passed.
        attrs.screenBrightness = value.coerceIn(0.01f, 1f)
        activity.window.attributes = attrs
        showHud("Brightness ${(value * 100).toInt()}%")
    }

    fun currentVolume(): Float {
        // Music-stream volume as a fraction of its maximum.
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
    }

    fun setVolume(value: Float) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The level is truncated: 0.5 with a maximum of 15 sets 7. Flags 0 show no system volume
        // UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (value.coerceIn(0f, 1f) * max).toInt(), 0)
        showHud("Volume ${(value * 100).toInt()}%")
    }

    // ---- errors & recovery -------------------------------------------------

    private var retryAttempt = 0

    /**
     * Walks the cause chain and returns the first HTTP response code found.
     */
    private fun findHttpStatus(t: Throwable?): Int? {
        var cursor: Throwable? = t
        while (cursor != null) {
            if (cursor is HttpDataSource.InvalidResponseCodeException) return cursor.responseCode
            cursor = cursor.cause
        }
        return null
    }

    /** The external subtitle whose download caused [t], if any. */
    private fun failedSubtitle(t: Throwable?): ExternalSubtitle? {
        // Matches each HTTP failure's URI string exactly against the request's subtitle URLs.
        var c: Throwable? = t
        while (c != null) {
            if (c is HttpDataSource.HttpDataSourceException) {
                val url = c.dataSpec.uri.toString()
                request.externalSubtitles.firstOrNull { it.url == url }?.let { return it }
            }
            c = c.cause
        }
        return null
    }

    private fun handleError(e: PlaybackException) {
        // The position is saved so sync can reset the retry count once playback runs well past it.
        lastErrorPositionMs = player.currentPosition
        // A subtitle that fails to load is dropped; the video keeps playing.
        failedSubtitle(e)?.let { sub ->
            failedSubtitleUrls += sub.url
            // The failed URL is excluded and the item rebuilt at the same spot, without the error
            // screen.
            showHud("A subtitle failed to load")
            rebuildKeepingPosition()
            return
        }
        // The cause chain's HTTP status helps classify the error and shapes the error text.
        val status = findHttpStatus(e)
        val kind = ErrorClassifier.classify(e.errorCode, status)
        // A malformed or unknown failure may come from an external subtitle:
        // retry once without them before showing an error.
        if (!strippedExternalOnce && request.externalSubtitles.isNotEmpty() &&
            (kind == ErrorKind.MALFORMED || kind == ErrorKind.OTHER) &&
            request.externalSubtitles.any { it.url !in failedSubtitleUrls }
        ) {
            // This fires only once per request and only if some external subtitle remains; the
            // item is rebuilt with none.
            strippedExternalOnce = true
            rebuildKeepingPosition()
            return
        }

        when (kind) {
            // Behind the live window: jump back to the live default position and prepare again.
            ErrorKind.BEHIND_LIVE_WINDOW -> { player.seekToDefaultPosition(); player.prepare() }
            // Network errors retry with backoff; every other kind goes to the error screen.
            ErrorKind.NETWORK -> scheduleRetry(e)
            else -> showError(kind, e, status)
        }
    }

    private fun scheduleRetry(e: PlaybackException) {
        // The delay depends on the attempt count before it is increased; a null delay means the
        // policy has given up, so the error is shown.
        val wait = retryPolicy.delayFor(retryAttempt)
        if (wait == null) {
            showError(ErrorKind.NETWORK, e, findHttpStatus(e))
            return
        }
        retryAttempt++
        reconnectAttempt = retryAttempt
        phase = UiPhase.RECONNECTING
        retryJob?.cancel()
        retryJob = scope.launch { retryAfterDelay(wait, this@PlayerController) }
    }

    private fun showError(kind: ErrorKind, e: PlaybackException, status: Int? = null) {
        // A pending reconnect is cancelled so it cannot replace the error screen.
        retryJob?.cancel()
        phase = UiPhase.ERROR
        val copy = ErrorClassifier.copy(kind, status)
        // The technical line joins the error code name and, when known, " · HTTP " with the
        // status.
        error = ErrorInfo(
            kind = kind, title = copy.title, message = copy.what,
            technical = "${e.errorCodeName}${status?.let { " · HTTP $it" } ?: ""}", copy = copy,
        )
        maybeReport(force = true)    // the user stops here; this is their last position
    }

    fun retry() {
        // Counter and error are cleared and prepare() re-opens the current item after an error.
        retryAttempt = 0
        error = null
        phase = UiPhase.LOADING
        player.prepare()
        player.play()
    }

    // ---- auto-advance ------------------------------------------------------

    private fun onEnded() {
        // Report the full duration as the final position.
        maybeReport(force = true, completed = true)
        // Autoplay needs a next episode, autoPlayNext on, askBeforeNext off and no dismissal.
        val auto = request.nextEpisode != null && settings.autoPlayNext &&
            !settings.askBeforeNext && !nextDismissed
        // With no next episode the player closes; with one but no autoplay it stays open for the
        // user.
        if (auto) playNextNow() else if (request.nextEpisode == null) {
            activity.onPlayerFinished(PlayerExit.Closed)
        }
    }

    /**
     * Hides the prompt and keeps onEnded from autoplaying.
     */
    fun dismissNext() { nextDismissed = true; nextPhase = NextEpisodeTiming.Phase.Hidden }

    /**
     * Runs at most once until reset; with a gateway the next episode loads in place, and if that
     * fails the player exits to the host.
     */
    fun playNextNow() {
        val next = request.nextEpisode ?: return
        if (advanced) return
        advanced = true
        // Whether the natural end was reached decides if the full duration is reported.
        val reached = player.playbackState == Player.STATE_ENDED
        if (PlayerDependencies.gateway != null) {
            loadEpisode(next, reached) { advanced = false; exitToNext(next, reached) }
        } else {
            exitToNext(next, reached)
        }
    }

    /**
     * Reports progress and then hands the next episode to the host.
     */
    private fun exitToNext(next: NextEpisodeInfo, reached: Boolean) {
        advanced = true
        // The full duration is reported only when the natural end fired; a skip
        // records the real position.
        maybeReport(force = true, completed = reached)
        activity.onPlayerFinished(PlayerExit.PlayNext(request.mediaId, next.episodeId))
    }

    /** Go back one episode without leaving the player (needs the gateway). */
    fun playPrevious() {
        // Needs both a previous episode and a gateway; failure only shows a message.
        val previous = request.previousEpisode ?: return
        if (PlayerDependencies.gateway == null) return
        loadEpisode(previous, atEnd = false) { showHud("No stream found for that episode") }
    }

    /**
     * Clears the guard so an explicit skip goes ahead even after an earlier attempt.
     */
    fun skipToNext() {
        if (request.nextEpisode == null) return
        advanced = false
        playNextNow()
    }

    /**
     * No gateway means immediate failure; a switch already running makes this a no-op.
     */
    private fun loadEpisode(target: NextEpisodeInfo, atEnd: Boolean, onFail: () -> Unit) {
        val gateway = PlayerDependencies.gateway ?: return onFail()
        if (switching) return
        switching = true
        showHud("Loading ${target.title}")
        switchJob?.cancel()
        switchJob = scope.launch {
            val fresh = runCatching { gateway.requestForEpisode(request, target.episodeId, 8_000) }.getOrNull()
            // Cleared before any other check, so failure and release also free the guard.
            switching = false
            if (released) return@launch
            if (fresh == null) { onFail(); return@launch }
            // The old episode is reported while request still points at it, since dispatchReport
            // captures the current request.
            maybeReport(force = true, completed = atEnd)
            applyRequest(fresh, fresh.startPositionMs, newEpisode = true)
        }
    }

    private var switchJob: Job? = null

    // ---- stream list & switching ------------------------------------------

    fun switchStream(choice: StreamChoice) {
        // The position is taken before the request so the new stream starts where the old one was.
        val gateway = PlayerDependencies.gateway ?: return
        if (switching || !choice.playable) return
        switching = true
        showHud("Switching stream")
        val at = player.currentPosition.coerceAtLeast(0L)
        switchJob?.cancel()
        switchJob = scope.launch {
            val fresh = runCatching { gateway.requestForChoice(request, choice.key, at) }.getOrNull()
            switching = false
            if (released) return@launch
            if (fresh == null) { showHud("That stream can't be played"); return@launch }
            // Close the panel once the new stream is applied.
            panelTab = null
            // newEpisode false keeps user-added subtitle files across the switch.
            applyRequest(fresh, at, newEpisode = false)
        }
    }

    /** From the failure screen: open the stream list and load it. */
    fun openStreamsFromError() {
        // The error is cleared and the stream panel opened in its place.
        error = null
        phase = UiPhase.READY
        controlsVisible = true
        panelTab = PanelTab.STREAMS
        loadStreamList()
    }

    private var streamsJob: Job? = null

    /**
     * A previous load is cancelled and the list cleared to show loading; the request is captured
     * for the loader.
     */
    fun loadStreamList() {
        val gateway = PlayerDependencies.gateway ?: return
        streamsJob?.cancel()
        streamList = null
        val at = request
        streamsJob = scope.launch {
            LoadStreamListLambda(gateway, at, this@PlayerController)()
        }
    }

    /**
     * Headers and host fields change before setMediaItem, so the data source already uses them for
     * the new stream. hasPlayed goes false, so no report fires until the new stream is ready.
     */
    private fun applyRequest(next: PlaybackRequest, startMs: Long, newEpisode: Boolean) {
        runCatching { PlayerDependencies.onPlaybackStarting?.invoke(next) }
        request = next
        // Headers and host policy must move with the stream they belong to.
        liveHeaders = next.headers
        streamHost = HeaderPolicy.hostOf(next.url)
        subtitleOnlyHosts = next.externalSubtitles.mapNotNull { HeaderPolicy.hostOf(it.url) }.toSet() - setOfNotNull(streamHost)
        failedSubtitleUrls.clear()
        strippedExternalOnce = false
        // Local subtitle files are dropped only for a new episode.
        if (newEpisode) localSubtitles.clear()
        userTouchedSub = false
        autoAudioDone = false
        lastAutoSubSignature = null
        pendingSelectSubId = null
        nextDismissed = false
        advanced = false
        retryAttempt = 0
        error = null
        stallOffer = false
        stall.reset()
        hasPlayed = false
        throttle.reset()
        phase = UiPhase.LOADING
        streamList = null
        // External subtitles are prepared again for the new stream.
        externalReady = false
        preparedSubs = emptyMap()
        // The start position is clamped to 0 or more, and external subtitles are prepared again
        // afterwards.
        player.setMediaItem(buildItem(), startMs.coerceAtLeast(0L))
        player.playWhenReady = true
        player.prepare()
        attachExternalSubtitlesLater()
    }

    /** Hand back to the host to search again; position is preserved. */
    fun tryAnotherStream() {
        // Progress is written before leaving, and the host gets the position to resume from.
        maybeReport(force = true)
        activity.onPlayerFinished(PlayerExit.TryAnotherStream(
            mediaId = request.mediaId, episodeId = request.episodeId, positionMs = player.currentPosition))
    }

    // ---- Watch Party --------------------------------------------------------

    private fun partyPlaying(): Boolean = player.playWhenReady && player.playbackState != Player.STATE_ENDED

    /** The local playback snapshot the hub mirrors (0 once released). */
    private fun partyLocalPlayback(): PartyLocalPlayback =
        if (released) PartyLocalPlayback(0L, false, request.mediaId, request.episodeId)
        else PartyLocalPlayback(player.currentPosition.coerceAtLeast(0L), partyPlaying(), request.mediaId, request.episodeId)

    /** Start a party with the current title, position and play state. */
    fun startWatchParty() {
        // Does nothing without a party hub.
        party?.start(request.mediaId, request.episodeId, player.currentPosition.coerceAtLeast(0L), partyPlaying())
    }

    /** A remote playback state arrives: mirror it locally. */
    private fun applyPartyRemote(state: PartyPlaybackState) {
        // Late remote updates after release are ignored.
        if (released) return
        // Seeks only when the drift exceeds PartyLogic.DRIFT_MS, so small gaps do not cause
        // constant seeking.
        if (kotlin.math.abs(state.positionMs - player.currentPosition) > PartyLogic.DRIFT_MS) seekTo(state.positionMs)
        if (state.playing) player.play() else player.pause()
    }

    // ---- progress ----------------------------------------------------------

    private fun memoryKey() = "${request.type}|${request.mediaId}"

    /** Write the latest position, honouring the throttle. No-op until playback
     *  has actually started, so a load failure never overwrites anything.
     *  With [completed], the full duration is reported as the position. */
    private fun maybeReport(force: Boolean, completed: Boolean = false) {
        // With completed set and a known duration, the duration is reported; otherwise the
        // position is clamped to 0 or more.
        if (released || !hasPlayed) return
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        val position = if (completed && duration > 0) duration
        else player.currentPosition.coerceAtLeast(0L)
        // The throttle may drop the report; force asks it to write now.
        if (!throttle.shouldReport(System.currentTimeMillis(), position, force)) return
        dispatchReport(position, duration)
    }

    /**
     * Skips the throttle and the released check; a finished video reports its full duration.
     */
    private fun reportFinal() {
        if (!hasPlayed) return
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        dispatchReport(
            if (player.playbackState == Player.STATE_ENDED && duration > 0) duration
            else player.currentPosition.coerceAtLeast(0L),
            duration,
        )
    }

    /**
     * Reporter and request are captured now, so a later request change cannot alter this report;
     * the write runs through PlayerDependencies' queue.
     */
    private fun dispatchReport(position: Long, duration: Long) {
        val sink = PlayerDependencies.progressReporter
        val target = request
        PlayerDependencies.enqueueReport { DispatchReportLambda(sink, target, position, duration)() }
    }

    // ---- background / lifecycle -------------------------------------------

    /** Stop decoding video while off-screen; audio keeps going. */
    fun setVideoSuspended(suspended: Boolean) {
        // Only the video track type is switched, so audio keeps playing.
        if (released) return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, suspended).build()
    }

    fun onBackgrounded() {
        // Writes the position at once in case the app is not brought back.
        maybeReport(force = true)
        // Playback itself is not released here, so audio continues in the
        // background.
    }

    /**
     * A subtitle saved to a local file, with the MIME type to declare for it.
     */
    internal class PreparedSub(val file: File, val mime: String)

    /**
     * The id makes each feedback event a distinct value even when direction and seconds repeat.
     */
    data class SeekFeedback(val forward: Boolean, val seconds: Int, val id: Long)

    /**
     * Shared constants for subtitle handling.
     */
    private companion object {
        /** Upper bound on the size of a subtitle file. */
        const val MAX_SUBTITLE_BYTES = 3L * 1024 * 1024
        /**
         * Strips a leading period index and colon: "1:ext:3" becomes "ext:3", while "ext:3" is
         * left as is.
         */
        val MERGED_PERIOD_PREFIX = Regex("^\\d+:")
    }
}
