package com.lorverix.app.data.settings

/**
 * Every user preference and app setting, held in one immutable value.
 */
data class AppSettings(
    // ── Appearance ─────────────────────────────────────────────────────────────
    val theme: ThemeMode = ThemeMode.Dark,
    val accent: String = "vermilion",
    val fontScale: String = "m",
    val language: String = "system",
    val posterSize: PosterSize = PosterSize.Medium,
    val titlesUnderPosters: Boolean = true,
    val showBadges: Boolean = true,
    val reduceMotion: Boolean = false,

    // ── Home board ─────────────────────────────────────────────────────────────
    val showContinueWatching: Boolean = true,
    val showUpNext: Boolean = true,
    val heroEnabled: Boolean = true,
    /** Catalog key shown as the hero of the home board. */
    val heroCatalogKey: String? = null,
    /** Ordered `catalogKey`s — the home row order. */
    val homeOrder: List<String> = emptyList(),
    /** `catalogKey` → hidden. */
    val hiddenCatalogs: Map<String, Boolean> = emptyMap(),
    /** Setting keys changed locally that still need syncing. */
    val syncDirtyKeys: Set<String> = emptySet(),

    // ── Home board & sources ───────────────────────────────────────────────────
    /** Hides catalogs marked as adult. */
    val hideAdultCatalogs: Boolean = true,
    val rowItemCount: RowItemCount = RowItemCount.Normal,

    // ── Playback · resume & continuation ───────────────────────────────────────
    val resumeBehavior: ResumeBehavior = ResumeBehavior.Auto,
    val completionThreshold: Double = 0.9,
    val autoPlayNext: Boolean = true,
    val nextEpisodeCountdownSec: Int = 10,
    val askBeforeNext: Boolean = false,

    // ── Stream selection & filters ─────────────────────────────────────────────
    val streamSelection: StreamSelectionMode = StreamSelectionMode.ShowList,
    val preferredResolution: PreferredResolution = PreferredResolution.Any,
    /** Words a stream should have. */
    val preferredLanguageWords: List<String> = emptyList(),
    /** Words a stream may not have. */
    val excludedWords: List<String> = emptyList(),
    val maxSizeGb: Double? = null,
    val preferHdr: Boolean = false,
    /** Seconds the auto-selected picker waits before choosing the top result. */
    val autoSelectWaitSec: Int = 3,
    val preferredSourceId: Long? = null,
    val streamGrouping: StreamGrouping = StreamGrouping.BySource,
    val streamSort: StreamSort = StreamSort.SourceOrder,
    val showRawStreamDescription: Boolean = true,
    /** Hides streams the player cannot play. */
    val hideNonPlayableStreams: Boolean = false,

    // ── Playback gestures & input ──────────────────────────────────────────────
    val seekStepSec: Int = 10,
    /** Length of a long skip, in seconds. */
    val longSkipSec: Int = 85,
    val resumeRewindSec: Int = 0,
    val gestureBrightness: Boolean = true,
    val gestureVolume: Boolean = true,
    val gestureSpeedHold: Boolean = true,
    val gesturePinchZoom: Boolean = true,

    // ── Playback display ───────────────────────────────────────────────────────
    val defaultAspect: AspectMode = AspectMode.Fit,
    val defaultSpeed: Float = 1.0f,
    val resetSpeedEachTime: Boolean = false,
    val orientation: OrientationMode = OrientationMode.LandscapeLocked,
    val keepScreenOn: Boolean = true,
    val pauseOnHeadphoneUnplug: Boolean = true,

    // ── Playback performance & network ─────────────────────────────────────────
    val hardwareDecoding: HardwareDecoding = HardwareDecoding.Auto,
    /** Whether the player may start a stream over cellular. */
    val allowMobileData: Boolean = true,
    val externalPlayer: ExternalPlayerMode = ExternalPlayerMode.Never,

    // ── Language & subtitles ───────────────────────────────────────────────────
    val preferredAudioLanguages: List<String> = emptyList(),
    val preferredSubtitleLanguages: List<String> = emptyList(),
    val subtitleMode: SubtitleMode = SubtitleMode.OffUnlessNeeded,
    val autoFetchSubtitles: Boolean = true,
    val subtitleSizeScale: Float = 1.0f,
    /** ARGB. */
    val subtitleColor: Long = 0xFFFFFFFF,
    val subtitleOutline: Boolean = true,
    val subtitleBackground: Boolean = false,
    val subtitleBold: Boolean = false,
    /** Edge / border style. */
    val subtitleEdge: String = "",
    /** Edge / shadow colour, ARGB. Default black. */
    val subtitleEdgeColor: Long = 0xFF000000,
    /** Background box opacity, in percent. */
    val subtitleBgOpacity: Int = 60,
    /** Vertical position from the bottom, in percent. */
    val subtitleBottomPercent: Int = 8,

    // ── Network & compatibility ────────────────────────────────────────────────
    val timeoutProfile: TimeoutProfile = TimeoutProfile.Normal,
    /** Lets plain-HTTP streams play. */
    val allowInsecureHttp: Boolean = true,
    val hideTitlesWithoutPoster: Boolean = false,

    // ── Metadata & artwork ─────────────────────────────────────────────────────
    val trailerEnabled: Boolean = true,
    val trailerAutoplayHero: Boolean = false,
    /** Hides spoilers such as the synopsis. */
    val spoilerProtection: Boolean = false,
    val metadataApiKey: String = "",

    // ── Library & privacy ──────────────────────────────────────────────────────
    val saveWatchHistory: Boolean = true,
    val librarySort: LibrarySort = LibrarySort.RecentlyAdded,
    val libraryView: LibraryView = LibraryView.Grid,
    val recentSearchesEnabled: Boolean = true,

    // ── Plugins & templates ────────────────────────────────────────────────────
    val pluginsEnabled: Boolean = false,
    val firstRunGuideDismissed: Boolean = false,

    // ── Discover & activity ────────────────────────────────────────────────────
    /** Offer to import a copied link. */
    val clipboardLinkDetection: Boolean = true,
    /** The clipboard value we already asked about, so the prompt never nags twice for one copy. */
    val clipboardLinkSeen: String = "",
    /** Hides watched titles while browsing. */
    val hideWatchedInBrowse: Boolean = false,
    /** Hides watched episodes in the calendar. */
    val calendarHideWatched: Boolean = false,

    // ── App & updates ──────────────────────────────────────────────────────────
    val autoUpdateCheck: Boolean = true,
    val imageCacheLimitMb: Int = 512,

    // ── Metadata (schema versioning) ───────────────────────────────────────────
    val schemaVersion: Int = CURRENT_SCHEMA,
) {
    // CURRENT_SCHEMA is the default for schemaVersion, so every AppSettings built without an
    // explicit version carries it. Raising it changes that default for every new instance. copy()
    // keeps the source's schemaVersion rather than resetting it to this value. So an instance
    // carrying a lower version stays at that version until the field is set explicitly.
    companion object {
        /** Current version of the settings schema. */
        const val CURRENT_SCHEMA = 1
    }
}
