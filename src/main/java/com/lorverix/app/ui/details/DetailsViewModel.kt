package com.lorverix.app.ui.details

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.app.AppContainer
import com.lorverix.app.data.repo.StreamItem
import com.lorverix.app.data.repo.StreamsResult
import com.lorverix.app.data.settings.ResumeBehavior
import com.lorverix.app.data.settings.StreamSelectionMode
import com.lorverix.app.domain.EpisodeLogic
import com.lorverix.app.domain.EpisodeState
import com.lorverix.app.domain.ProgressRules
import com.lorverix.app.domain.QaGuards
import com.lorverix.app.domain.StreamKind
import com.lorverix.app.domain.StreamPicker
import com.lorverix.app.domain.SystemClock
import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.ui.player.PlaybackRequest
import com.lorverix.app.ui.player.PlayerExit
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads one title and produces its details state: meta, library membership, progress,
 * settings and the selected season combine into a [DetailsUi]; stream resolution feeds a
 * [StreamsSheet]; starting a stream goes through the resume decision ([ResumeAsk]) before
 * a [PlaybackRequest] is built and launched.
 */
class DetailsViewModel(
    private val c: AppContainer,
    val type: String,
    val id: String,
    initialPlayArg: String?,
    private val saved: SavedStateHandle? = null,
) : ViewModel() {
    /** The route's play request, dropped once consumed; the latch is kept in [saved] so a
     *  recreated VM does not replay it. */
    private val initialPlay: String? = PlayRouteArg.effective(
        initialPlayArg, saved?.get<Boolean>("playConsumed") == true,
    )
    /** Preview hint from navigation, passed on to the meta lookup. */
    private val hint: Pair<MetaPreview, Long?>? = c.hint(type, id)
    private val reloadTick = MutableStateFlow(0)
    private val selectedSeason = MutableStateFlow<Int?>(null)

    /**
     * Any reload after the first (tick > 0) asks the meta lookup to refresh; the initial tick 0
     * does not. flatMapLatest drops the previous lookup when the tick changes.
     */
    private val metaFlow = reloadTick.flatMapLatest { tick ->
        c.metas.meta(type, id, hint?.first, hint?.second, tick > 0)
    }

    val ui: StateFlow<DetailsUi> = combine(
        metaFlow,
        c.library.observeContains(type, id),
        c.progress.observeForTitle(type, id),
        c.settings.settings,
        selectedSeason,
    ) { metaLoad, inLibrary, progress, settings, requested ->
        val meta = metaLoad.meta
        val states = if (meta != null) {
            EpisodeLogic.buildStates(
                if (meta.type.equals("movie", ignoreCase = true)) emptyList() else meta.videos,
                progress.filter { it.isEpisode },
                SystemClock.todayEpochDay(),
            )
        } else emptyList()
        val seasons = EpisodeLogic.seasons(states)
        // A requested season that is not in the current list falls back to the default. For
        // example, season 3 is dropped when a reload returns seasons 1 and 2.
        val season = requested?.takeIf { it in seasons } ?: EpisodeLogic.defaultSeason(states)
        DetailsUi(
            load = metaLoad,
            inLibrary = inLibrary,
            states = states,
            seasons = seasons,
            season = season,
            playTarget = if (states.isNotEmpty()) EpisodeLogic.playTarget(states) else null,
            movieProgress = progress.firstOrNull { !it.isEpisode },
            settings = settings,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DetailsUi())

    /** Stream sheet state, kept apart from [ui]. */
    private val _sheet = MutableStateFlow<StreamsSheet?>(null)
    val sheet: StateFlow<StreamsSheet?> = _sheet

    private val _ask = MutableStateFlow<ResumeAsk?>(null)
    val ask: StateFlow<ResumeAsk?> = _ask

    private val events = Channel<DetailsEvent>(Channel.BUFFERED)
    val eventFlow: Flow<DetailsEvent> = events.receiveAsFlow()

    fun reload() { reloadTick.value += 1 }

    fun selectSeason(s: Int) { selectedSeason.value = s }

    fun toggleLibrary() {
        // Whether to add or remove is decided from this snapshot, not from the state when the
        // coroutine runs.
        val cur = ui.value
        val m = cur.meta ?: return
        viewModelScope.launch {
            if (cur.inLibrary) c.library.remove(type, id)
            else c.library.add(
                LibraryItem(
                    type = type, id = id, name = m.title, poster = m.poster, background = m.background,
                    year = m.displayYear, genres = m.allGenres, addedAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    fun setEpisodeWatched(e: EpisodeState, watched: Boolean) {
        viewModelScope.launch {
            c.progress.setWatched(PlaybackRef.episode(type, id, e.videoId, e.season, e.episode), watched)
        }
    }

    fun setEpisodesWatched(episodes: List<EpisodeState>, watched: Boolean) {
        viewModelScope.launch {
            for (ep in episodes) {
                c.progress.setWatched(PlaybackRef.episode(type, id, ep.videoId, ep.season, ep.episode), watched)
            }
        }
    }

    fun setMovieWatched(watched: Boolean) {
        viewModelScope.launch {
            c.progress.setWatched(PlaybackRef(type, id, movieVideoId()), watched)
        }
    }

    /** The meta's default video id when set, else the title id. */
    private fun movieVideoId(): String =
        ui.value.meta?.behaviorHints?.defaultVideoId?.takeIf { it.isNotBlank() } ?: id

    //region Playback building

    /** Builds a stream target for [videoId], with episode details when it is a known episode. */
    fun targetFor(videoId: String): StreamTarget {
        val state = ui.value.states.firstOrNull { it.videoId == videoId }
        return if (state != null) {
            StreamTarget(videoId, state.season, state.episode, state.video.displayTitle)
        } else {
            StreamTarget(videoId, null, null, null)
        }
    }

    /** Opens streams for the primary play target: the next episode, or the movie. */
    fun playPrimary() {
        val playTarget = ui.value.playTarget
        val ep = playTarget?.episode
        openStreams(
            if (ep != null) StreamTarget(ep.videoId, ep.season, ep.episode, ep.video.displayTitle)
            else StreamTarget(movieVideoId(), null, null, null),
        )
    }

    fun playEpisode(e: EpisodeState) {
        if (!e.released) {
            viewModelScope.launch { events.send(DetailsEvent.Message("This episode has not aired yet.")) }
            return
        }
        openStreams(StreamTarget(e.videoId, e.season, e.episode, e.video.displayTitle), auto = false)
    }

    /**
     * Opens the stream sheet for [target] and collects its streams live. With [auto] and the
     * auto-select setting on, the best source is picked automatically; [force] is passed on
     * to the stream lookup.
     */
    fun openStreams(target: StreamTarget, auto: Boolean = true, force: Boolean = false) {
        // Cancelling the old jobs stops an earlier target's collector and timeout from acting on
        // the new sheet.
        streamsJob?.cancel()
        autoJob?.cancel()
        // Each new sheet may launch once. The flag is set only when a request is actually sent.
        launched = false
        val s = ui.value.settings
        val isAuto = auto && s.streamSelection == StreamSelectionMode.AutoSelect
        _sheet.value = StreamsSheet(target, null, isAuto)
        streamsJob = viewModelScope.launch {
            // Without auto-select, an episode prefers the binge group of the previous episode.
            val autoGroup = if (auto && !isAuto && target.season != null) previousBingeGroup(target) else null
            c.streams.streams(type, target.videoId, force).collect { streams ->
                _sheet.update { cur ->
                    if (cur != null && cur.target == target) {
                        // An emission for a target that is no longer shown leaves the sheet
                        // unchanged.
                        cur.copy(result = streams)
                    } else {
                        cur
                    }
                }
                // Auto-select on emissions waits for the full result; a partial result is only
                // tried by the timeout.
                if (isAuto && streams.done && _sheet.value?.autoPending == true) {
                    tryAuto(target, streams)
                } else if (autoGroup != null && !launched && _sheet.value?.target == target) {
                    streams.items
                        .firstOrNull {
                            it.enabled && it.kind == StreamKind.Direct &&
                                !it.url.isNullOrBlank() &&
                                it.stream.behaviorHints.bingeGroup == autoGroup
                        }
                        ?.let(::onStreamClick)
                }
            }
        }
        if (isAuto) {
            // Once the wait elapses, try the best source so far, or fall back to the manual sheet.
            autoJob = viewModelScope.launch {
                // The setting is in seconds. For example, 8 gives an 8000 ms wait.
                delay(s.autoSelectWaitSec * 1000L)
                val pendingResult = _sheet.value?.result
                // If nothing has arrived by the timeout, auto mode ends and the sheet stays open
                // for a manual pick.
                if (pendingResult != null) tryAuto(target, pendingResult)
                else _sheet.update { it?.copy(autoPending = false) }
            }
        }
    }

    /** The binge group saved with the episode before [target] in the sequence; null for movies,
     *  when there is no earlier episode, or when none was saved. */
    private suspend fun previousBingeGroup(target: StreamTarget): String? {
        val season = target.season ?: return null
        val episode = target.episode ?: return null
        val sequence = EpisodeLogic.sequence(ui.value.states)
        val currentIndex = sequence.indexOfFirst { it.videoId == target.videoId }
        // If the target is missing from the sequence (index -1), getOrNull(-2) gives null. The
        // order check rejects a neighbour that is not strictly earlier.
        val previousEpisode = sequence.getOrNull(currentIndex - 1)?.takeIf { currentIndex > 0 }
            ?.takeIf { it.season < season || (it.season == season && it.episode < episode) }
            ?: return null
        val previous = c.progress.get(
            PlaybackRef.episode(type, id, previousEpisode.videoId, previousEpisode.season, previousEpisode.episode),
        )
        // The hint is stored as "binge:<group>". For example, "binge:abc" gives "abc", while
        // "binge:" or any other prefix gives null.
        return previous?.streamHint
            ?.takeIf { it.startsWith("binge:") }
            ?.removePrefix("binge:")
            ?.takeIf { it.isNotBlank() }
    }

    /** Tries auto-select against the current result; a winner goes through the normal
     *  onStreamClick → startPlayback path. */
    private fun tryAuto(target: StreamTarget, result: StreamsResult) {
        if (launched) return
        if (_sheet.value?.target != target) return // the target has moved on
        val winner = StreamPicker.pick(result.items, ui.value.settings)
        when {
            winner != null -> onStreamClick(winner)
            // A finished result with no winner hands over to the manual sheet; an unfinished one
            // waits for the next emission or the timeout.
            result.done -> _sheet.update { it?.copy(autoPending = false) } // manual sheet
            // else: still pending — wait for the next update or the timeout.
        }
    }

    /** Forgets providers that failed with network trouble, then retries the streams. */
    fun retryFailedPlugins() {
        c.pluginStreams.forgetNetworkFailures()
        retryStreams()
    }

    /** Reopens the active stream sheet for a retry. */
    fun retryStreams() { _sheet.value?.target?.let { openStreams(it, auto = false) } }

    /** Explicit refresh: reopens the active sheet with a forced stream lookup. */
    fun refreshStreams() {
        _sheet.value?.target?.let { openStreams(it, auto = false, force = true) }
    }

    fun dismissSheet() {
        streamsJob?.cancel(); autoJob?.cancel(); _sheet.value = null
    }

    fun onStreamClick(item: StreamItem) {
        if (!item.enabled) {
            // trySend does not suspend. If the buffered channel is full, the message is dropped.
            events.trySend(DetailsEvent.Message(item.disabledReason ?: "This stream cannot be played."))
            return
        }
        when (item.kind) {
            StreamKind.Direct -> if (!item.url.isNullOrBlank()) { startPlayback(item, forcedStart = null); return }
            // Only safe external links are opened.
            StreamKind.External -> if (!item.stream.externalUrl.isNullOrBlank()) {
                // The url was checked non-blank just above.
                if (QaGuards.isSafeExternalUrl(item.stream.externalUrl)) events.trySend(DetailsEvent.OpenUrl(item.stream.externalUrl))
                else events.trySend(DetailsEvent.Message("This source gave a link Corvana will not open."))
                return
            }
            StreamKind.YouTube -> if (!item.stream.ytId.isNullOrBlank()) {
                events.trySend(DetailsEvent.OpenUrl("https://www.youtube.com/watch?v=${item.stream.ytId}"))
                return
            }
            else -> Unit
        }
        events.trySend(DetailsEvent.Message("This stream cannot be played."))
    }

    private var launched = false
    @Volatile
    private var starting = false
    private var streamsJob: Job? = null
    private var autoJob: Job? = null

    /** Applies the user's answer to the resume prompt. */
    fun resumeChoice(resume: Boolean) {
        // Clearing the prompt first makes a second answer a no-op.
        val p = _ask.value ?: return
        _ask.value = null
        // On resume, the stored position is already rewound. Passing a forced start skips the Ask
        // branch, so the prompt is not shown again.
        startPlayback(p.item, if (resume) p.positionMs else 0L)
    }

    fun cancelAsk() { _ask.value = null }

    private fun startPlayback(item: StreamItem, forcedStart: Long?) {
        val cur = _sheet.value ?: return
        val target = cur.target
        // launched blocks a second launch for this sheet. starting blocks overlapping starts while
        // the progress lookup is in flight.
        if (launched || starting) return
        starting = true
        viewModelScope.launch {
            val now = ui.value
            val s = now.settings
            // Resume position from the persisted progress.
            val targetRef = if (target.season != null && target.episode != null)
                PlaybackRef.episode(type, id, target.videoId, target.season, target.episode)
            else PlaybackRef(type, id, target.videoId)
            val existing = c.progress.get(targetRef)
            // With no saved progress, playback starts at 0.
            val resumeAt = existing?.let { ProgressRules.resumePositionMs(it, threshold = s.completionThreshold) } ?: 0L
            val startMs = when {
                forcedStart != null -> forcedStart
                s.resumeBehavior == ResumeBehavior.StartOver -> 0L
                // With nothing saved, Ask falls through and starts from the beginning.
                s.resumeBehavior == ResumeBehavior.Ask && resumeAt > 0 -> {
                    // Ask only when there is a saved position.
                    _ask.value = ResumeAsk(item, ProgressRules.rewound(resumeAt, s.resumeRewindSec))
                    // This returns without setting launched; starting is cleared on completion, so
                    // resumeChoice can start later.
                    return@launch
                }
                else -> ProgressRules.rewound(resumeAt, s.resumeRewindSec)
            }
            // The flag is set before the request is built so that later emissions or the timeout
            // cannot start a second playback.
            launched = true
            // Playback is starting: stop the auto-select timeout.
            autoJob?.cancel()
            // The title falls back to the navigation hint, then to the raw id.
            val title = now.meta?.title ?: hint?.first?.title ?: id
            val req: PlaybackRequest = builder.build(
                type,
                id,
                title,
                target,
                item,
                now.states,
                startMs,
                s,
            )
            // Unlike the trySend calls, send suspends when the buffer is full, so the launch
            // request is not dropped.
            events.send(DetailsEvent.Launch(req))
            // Launching leaves the details; close the sheet.
            _sheet.value = null
        }.invokeOnCompletion { starting = false }
    }

    init {
        viewModelScope.launch {
            // Exits are matched on mediaId, so exits from other titles are ignored.
            c.playerExits.collect { exit ->
                when (exit) {
                    is PlayerExit.PlayNext ->
                        if (exit.mediaId == id) openStreams(targetFor(exit.nextEpisodeId))
                    is PlayerExit.TryAnotherStream ->
                        if (exit.mediaId == id) openStreams(targetFor(exit.episodeId ?: movieVideoId()), auto = false)
                    PlayerExit.Closed -> Unit
                }
            }
        }
        if (initialPlay != null) {
            viewModelScope.launch {
                // Wait until the meta is there and episodes are known or loading has finished.
                ui.first { it.meta != null && (it.states.isNotEmpty() || it.load?.loading == false) }
                // The latch is saved before playing, so a recreated VM does not replay the request
                // even if this attempt fails.
                saved?.set("playConsumed", true)
                // "primary" means the default play target; any other value is treated as a video
                // id.
                if (initialPlay == "primary") playPrimary()
                else openStreams(targetFor(initialPlay))
            }
        }
    }

    private val builder = PlaybackBuilder(c)
    //endregion
}
