/*
 * Maps app settings between a Preferences DataStore and the AppSettings value, with one read
 * function and one write function that share the PreferenceKeys table. Reads flow through the
 * settings stream, where every store snapshot is turned into AppSettings by read. Writes go
 * through update, which reads the current snapshot, applies a transform and writes every field
 * back inside a single edit transaction. updateSynced also records which settings were edited
 * locally. The Metadata API key is delegated to ApiKeyStorage and an optional SecretCodec, and
 * migrateSecrets moves an older plaintext key into its sealed entry.
 */
package com.lorverix.app.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.lorverix.app.domain.ProgressRules
import com.lorverix.app.domain.sync.SettingsSyncLogic

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** App-level settings backed by Preferences DataStore. */
class SettingsRepository(
  private val store: DataStore<Preferences>,
  /** Optional at-rest credential codec for the Metadata API key. */
  private val secrets: SecretCodec? = null,
) {

  /**
   * Each store snapshot is decoded by read, and distinctUntilChanged drops emissions whose decoded
   * AppSettings equals the previous one, so changes to keys that read does not use cause no new
   * emission.
   */
  val settings: Flow<AppSettings> =
    store.data
      .catch { err ->
        if (err is IOException) {
          // An IOException while reading the store becomes one emission of empty preferences,
          // which read turns into defaults. catch does not resubscribe, so that collection gets no
          // later changes after this emission.
          emit(emptyPreferences())
        } else {
          // Errors other than IOException still fail the flow and reach the collector.
          throw err
        }
      }
      .map { prefs -> read(prefs) }
      .distinctUntilChanged()

  /**
   * Used only by read to parse the hidden catalogs JSON text.
   */
  private val jsonParser = Json { ignoreUnknownKeys = true }

  /**
   * Suspends until the stream's first emission, which is the default settings if the store read
   * failed with an IOException.
   */
  suspend fun current(): AppSettings = settings.first()

  /**
   * The transform gets settings decoded from the same snapshot that edit is about to replace, not
   * a cached flow value, so concurrent updates are serialized by DataStore and none overwrites
   * another with stale data. If the transform throws, edit fails and nothing is stored.
   */
  suspend fun update(transform: (AppSettings) -> AppSettings) {
    store.edit { prefs ->
      val next = transform(read(prefs))
      // write rewrites every key, not just the changed ones, and stamps the current schema
      // version.
      write(prefs, next)
    }
  }

  /** Update settings and add [keys] to the locally edited (sync-dirty) keys. */
  suspend fun updateSynced(vararg keys: String, transform: (AppSettings) -> AppSettings) {
    // Dirty keys are added after the transform, so the transform cannot drop them. Because the
    // field is a set, duplicates collapse. For example, {"theme"} plus ("theme", "accent") becomes
    // {"theme", "accent"}, which is stored as "theme\naccent".
    update { s -> transform(s).let { it.copy(syncDirtyKeys = it.syncDirtyKeys + keys) } }
  }

  /**
   * Migration: if the Metadata API key exists in plaintext, seal it with [secrets] and remove the
   * plaintext entry. No-op if already migrated or [secrets] == null; failures are ignored.
   */
  suspend fun migrateSecrets() {
    // Without a codec there is nothing to seal with, so the plaintext entry stays.
    val codec = secrets ?: return
    // Any failure in the edit, including a failed store write, is swallowed, so the caller cannot
    // tell whether migration happened.
    runCatching {
      store.edit { prefs ->
        val plain = prefs[PreferenceKeys.apiKey] ?: return@edit
        // An existing sealed value is kept rather than overwritten, and a blank plaintext is not
        // sealed.
        if (prefs[PreferenceKeys.apiKeyEnc] == null && plain.isNotBlank()) {
          // If sealing fails, the edit returns before the removal below, so the plaintext survives
          // and a later call can try again.
          val sealed = ApiKeyStorage.sealForWrite(plain, codec) ?: return@edit
          prefs[PreferenceKeys.apiKeyEnc] = sealed
        }
        // This is reached when a sealed value already existed, the plaintext was blank, or sealing
        // succeeded, and in each of these cases the plaintext entry is dropped.
        prefs.remove(PreferenceKeys.apiKey)
      }
    }
  }

  suspend fun resetToDefaults() {
    // Removes every key, including both API key entries and the schema version. The next read then
    // yields defaults, with schemaVersion 1.
    store.edit { it.clear() }
  }

  /**
   * SEP joins list-valued settings into one string entry. splitLines trims each piece and drops
   * empty ones, and a null entry gives an empty list. For example, " a \n\nb" reads back as ["a",
   * "b"]. An element that itself contains a newline is read back as separate elements.
   */
  private companion object {
    const val SEP = "\n"
    fun Iterable<String>.joinLines(): String = joinToString(SEP)
    fun String?.splitLines(): List<String> =
      this?.split(SEP)?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
  }

  /**
   * Matches the stored text against the constant names exactly, so a missing key, or a name that
   * no longer exists in E, yields the given default instead of failing.
   */
  private inline fun <reified E : Enum<E>> Preferences.enum(key: Preferences.Key<String>, default: E): E =
    this[key]?.let { n -> enumValues<E>().firstOrNull { it.name == n } } ?: default

  /**
   * Builds AppSettings from a snapshot. Each field takes its stored value when the key is present
   * and otherwise the AppSettings() default. homeOrder, hiddenCatalogs, syncDirtyKeys,
   * heroCatalogKey, maxSizeGb, preferredSourceId and schemaVersion do not consult the defaults:
   * they fall back to empty, null or 1.
   */
  internal fun read(p: Preferences): AppSettings {
    val d = AppSettings()
    // Stored values are validated as well as fetched. A fontScale outside
    // SettingsSyncLogic.FONT_SCALES falls back to the default, and hidden catalogs JSON that fails
    // to parse becomes an empty map. autoSelectWaitSec is clamped to 1..10, so a stored 15 reads
    // as 10. longSkipSec is clamped to 30..120, resumeRewindSec to 0..30 and subtitleBgOpacity to
    // 0..100, and the threshold passes through ProgressRules.clampThreshold.
    return AppSettings(
      theme = p.enum(PreferenceKeys.theme, d.theme),
      accent = p[PreferenceKeys.accent] ?: d.accent,
      fontScale = (p[PreferenceKeys.fontScale] ?: d.fontScale)
        .let { f -> if (f in SettingsSyncLogic.FONT_SCALES) f else d.fontScale },
      homeOrder = p[PreferenceKeys.homeOrder].splitLines(),
      hiddenCatalogs = p[PreferenceKeys.hiddenCatalogs]?.let { raw ->
        runCatching { jsonParser.parseToJsonElement(raw) }.getOrNull()
          ?.let { SettingsSyncLogic.parseHidden(it) }
      } ?: emptyMap(),
      syncDirtyKeys = p[PreferenceKeys.syncDirty].splitLines().toSet(),
      language = p[PreferenceKeys.language] ?: d.language,
      posterSize = p.enum(PreferenceKeys.posterSize, d.posterSize),
      titlesUnderPosters = p[PreferenceKeys.titlesUnder] ?: d.titlesUnderPosters,
      showBadges = p[PreferenceKeys.badges] ?: d.showBadges,
      reduceMotion = p[PreferenceKeys.reduceMotion] ?: d.reduceMotion,
      showContinueWatching = p[PreferenceKeys.showCw] ?: d.showContinueWatching,
      showUpNext = p[PreferenceKeys.showUpNext] ?: d.showUpNext,
      heroEnabled = p[PreferenceKeys.hero] ?: d.heroEnabled,
      heroCatalogKey = p[PreferenceKeys.heroKey],
      hideAdultCatalogs = p[PreferenceKeys.hideAdult] ?: d.hideAdultCatalogs,
      rowItemCount = p.enum(PreferenceKeys.rowCount, d.rowItemCount),
      resumeBehavior = p.enum(PreferenceKeys.resume, d.resumeBehavior),
      completionThreshold =
        ProgressRules.clampThreshold(p[PreferenceKeys.threshold] ?: d.completionThreshold),
      autoPlayNext = p[PreferenceKeys.autoNext] ?: d.autoPlayNext,
      nextEpisodeCountdownSec = p[PreferenceKeys.countdown] ?: d.nextEpisodeCountdownSec,
      askBeforeNext = p[PreferenceKeys.askNext] ?: d.askBeforeNext,
      streamSelection = p.enum(PreferenceKeys.streamSel, d.streamSelection),
      preferredResolution = p.enum(PreferenceKeys.prefRes, d.preferredResolution),
      preferredLanguageWords = p[PreferenceKeys.langWords].splitLines(),
      excludedWords = p[PreferenceKeys.excluded].splitLines(),
      maxSizeGb = p[PreferenceKeys.maxSize],
      preferHdr = p[PreferenceKeys.preferHdr] ?: d.preferHdr,
      autoSelectWaitSec = (p[PreferenceKeys.autoWait] ?: d.autoSelectWaitSec).coerceIn(1, 10),
      preferredSourceId = p[PreferenceKeys.prefSource],
      streamGrouping = p.enum(PreferenceKeys.grouping, d.streamGrouping),
      streamSort = p.enum(PreferenceKeys.sort, d.streamSort),
      showRawStreamDescription = p[PreferenceKeys.rawDesc] ?: d.showRawStreamDescription,
      hideNonPlayableStreams = p[PreferenceKeys.hideNonPlayable] ?: d.hideNonPlayableStreams,
      seekStepSec = p[PreferenceKeys.seekStep] ?: d.seekStepSec,
      longSkipSec = (p[PreferenceKeys.longSkip] ?: d.longSkipSec).coerceIn(30, 120),
      resumeRewindSec = (p[PreferenceKeys.resumeRewind] ?: d.resumeRewindSec).coerceIn(0, 30),
      firstRunGuideDismissed = p[PreferenceKeys.firstRun] ?: d.firstRunGuideDismissed,
      clipboardLinkDetection = p[PreferenceKeys.clipDetect] ?: d.clipboardLinkDetection,
      clipboardLinkSeen = p[PreferenceKeys.clipSeen] ?: d.clipboardLinkSeen,
      hideWatchedInBrowse = p[PreferenceKeys.hideWatchedBrowse] ?: d.hideWatchedInBrowse,
      calendarHideWatched = p[PreferenceKeys.calHideWatched] ?: d.calendarHideWatched,
      gestureBrightness = p[PreferenceKeys.gBright] ?: d.gestureBrightness,
      gestureVolume = p[PreferenceKeys.gVol] ?: d.gestureVolume,
      gestureSpeedHold = p[PreferenceKeys.gSpeed] ?: d.gestureSpeedHold,
      gesturePinchZoom = p[PreferenceKeys.gPinch] ?: d.gesturePinchZoom,
      defaultAspect = p.enum(PreferenceKeys.aspect, d.defaultAspect),
      defaultSpeed = p[PreferenceKeys.speed] ?: d.defaultSpeed,
      resetSpeedEachTime = p[PreferenceKeys.resetSpeed] ?: d.resetSpeedEachTime,
      orientation = p.enum(PreferenceKeys.orientation, d.orientation),
      keepScreenOn = p[PreferenceKeys.keepOn] ?: d.keepScreenOn,
      pauseOnHeadphoneUnplug = p[PreferenceKeys.pauseUnplug] ?: d.pauseOnHeadphoneUnplug,
      hardwareDecoding = p.enum(PreferenceKeys.hwDecode, d.hardwareDecoding),
      allowMobileData = p[PreferenceKeys.mobileData] ?: d.allowMobileData,
      externalPlayer = p.enum(PreferenceKeys.external, d.externalPlayer),
      preferredAudioLanguages = p[PreferenceKeys.audioLangs].splitLines(),
      preferredSubtitleLanguages = p[PreferenceKeys.subLangs].splitLines(),
      subtitleMode = p.enum(PreferenceKeys.subMode, d.subtitleMode),
      autoFetchSubtitles = p[PreferenceKeys.autoSubs] ?: d.autoFetchSubtitles,
      subtitleSizeScale = p[PreferenceKeys.subSize] ?: d.subtitleSizeScale,
      subtitleColor = p[PreferenceKeys.subColor] ?: d.subtitleColor,
      subtitleOutline = p[PreferenceKeys.subOutline] ?: d.subtitleOutline,
      subtitleBackground = p[PreferenceKeys.subBg] ?: d.subtitleBackground,
      subtitleBold = p[PreferenceKeys.subBold] ?: d.subtitleBold,
      subtitleEdge = p[PreferenceKeys.subEdge] ?: d.subtitleEdge,
      subtitleEdgeColor = p[PreferenceKeys.subEdgeColor] ?: d.subtitleEdgeColor,
      subtitleBgOpacity = (p[PreferenceKeys.subBgOpacity] ?: d.subtitleBgOpacity).coerceIn(0, 100),
      subtitleBottomPercent = p[PreferenceKeys.subBottom] ?: d.subtitleBottomPercent,
      timeoutProfile = p.enum(PreferenceKeys.timeout, d.timeoutProfile),
      allowInsecureHttp = p[PreferenceKeys.insecure] ?: d.allowInsecureHttp,
      hideTitlesWithoutPoster = p[PreferenceKeys.hideNoPoster] ?: d.hideTitlesWithoutPoster,
      trailerEnabled = p[PreferenceKeys.trailer] ?: d.trailerEnabled,
      trailerAutoplayHero = p[PreferenceKeys.trailerAuto] ?: d.trailerAutoplayHero,
      spoilerProtection = p[PreferenceKeys.spoiler] ?: d.spoilerProtection,
      // Neither key stored: use the default without going through ApiKeyStorage.
      metadataApiKey =
        if (p[PreferenceKeys.apiKeyEnc] == null && p[PreferenceKeys.apiKey] == null) {
          // Neither API key entry exists, for example after resetToDefaults.
          d.metadataApiKey
        } else {
          // Both the sealed and the plaintext values are passed, together with the possibly null
          // codec, and ApiKeyStorage decides which one yields the key.
          ApiKeyStorage.read(p[PreferenceKeys.apiKeyEnc], p[PreferenceKeys.apiKey], secrets)
        },
      saveWatchHistory = p[PreferenceKeys.history] ?: d.saveWatchHistory,
      librarySort = p.enum(PreferenceKeys.libSort, d.librarySort),
      libraryView = p.enum(PreferenceKeys.libView, d.libraryView),
      recentSearchesEnabled = p[PreferenceKeys.recent] ?: d.recentSearchesEnabled,
      pluginsEnabled = p[PreferenceKeys.plugins] ?: d.pluginsEnabled,
      autoUpdateCheck = p[PreferenceKeys.autoUpdate] ?: d.autoUpdateCheck,
      imageCacheLimitMb = p[PreferenceKeys.imgCache] ?: d.imageCacheLimitMb,
      schemaVersion = p[PreferenceKeys.schema] ?: 1,
    )
  }

  /**
   * A null value removes the key, so the next read returns null for that field rather than a stale
   * earlier value.
   */
  private fun <T> MutablePreferences.putOrRemove(key: Preferences.Key<T>, v: T?) {
    if (v == null) remove(key) else this[key] = v
  }

  /** Writes the Metadata API key, sealed with [secrets] when a codec is present. */
  private fun MutablePreferences.writeApiKey(plaintext: String) {
    // Without a codec the key is stored in plaintext only, and any sealed entry already stored is
    // left as it is.
    val codec = secrets
    if (codec == null) {
      // No codec: store plaintext as-is.
      this[PreferenceKeys.apiKey] = plaintext
      return
    }
    // With a codec the plaintext entry is always removed.
    remove(PreferenceKeys.apiKey)
    // sealForWrite returns null when it cannot seal the key.
    val sealed = ApiKeyStorage.sealForWrite(plaintext, codec)
    if (sealed != null) {
      // Only the sealed form remains stored in this branch.
      this[PreferenceKeys.apiKeyEnc] = sealed
    } else {
      // Purge-on-failure: plaintext already removed; also clear any prior sealed blob.
      remove(PreferenceKeys.apiKeyEnc)
    }
  }

  /**
   * Encodes every field of s into p. Enums are stored by name, lists are newline-joined, and
   * nullable fields use putOrRemove. The same clamps as read are applied to the threshold,
   * autoSelectWaitSec, longSkipSec and resumeRewindSec, so the stored values already lie in the
   * ranges read accepts. fontScale and subtitleBgOpacity are stored unchecked and validated only
   * on read.
   */
  internal fun write(p: MutablePreferences, s: AppSettings) {
    p[PreferenceKeys.theme] = s.theme.name
    p[PreferenceKeys.accent] = s.accent
    p[PreferenceKeys.fontScale] = s.fontScale
    p[PreferenceKeys.homeOrder] = s.homeOrder.joinLines()
    // Hidden catalogs are stored as a flat JSON object with primitive values, which read parses
    // back through SettingsSyncLogic.parseHidden.
    p[PreferenceKeys.hiddenCatalogs] =
      JsonObject(s.hiddenCatalogs.mapValues { JsonPrimitive(it.value) }).toString()
    // An empty set is stored as an empty string, which splitLines reads back as an empty set.
    p[PreferenceKeys.syncDirty] = s.syncDirtyKeys.joinLines()
    p[PreferenceKeys.language] = s.language
    p[PreferenceKeys.posterSize] = s.posterSize.name
    p[PreferenceKeys.titlesUnder] = s.titlesUnderPosters
    p[PreferenceKeys.badges] = s.showBadges
    p[PreferenceKeys.reduceMotion] = s.reduceMotion
    p[PreferenceKeys.showCw] = s.showContinueWatching
    p[PreferenceKeys.showUpNext] = s.showUpNext
    p[PreferenceKeys.hero] = s.heroEnabled
    p.putOrRemove(PreferenceKeys.heroKey, s.heroCatalogKey)
    p[PreferenceKeys.hideAdult] = s.hideAdultCatalogs
    p[PreferenceKeys.rowCount] = s.rowItemCount.name
    p[PreferenceKeys.resume] = s.resumeBehavior.name
    // The clamp here and in read keeps the stored threshold and the value callers see identical.
    p[PreferenceKeys.threshold] = ProgressRules.clampThreshold(s.completionThreshold)
    p[PreferenceKeys.autoNext] = s.autoPlayNext
    p[PreferenceKeys.countdown] = s.nextEpisodeCountdownSec
    p[PreferenceKeys.askNext] = s.askBeforeNext
    p[PreferenceKeys.streamSel] = s.streamSelection.name
    p[PreferenceKeys.prefRes] = s.preferredResolution.name
    p[PreferenceKeys.langWords] = s.preferredLanguageWords.joinLines()
    p[PreferenceKeys.excluded] = s.excludedWords.joinLines()
    p.putOrRemove(PreferenceKeys.maxSize, s.maxSizeGb)
    p[PreferenceKeys.preferHdr] = s.preferHdr
    // Same 1..10 range that read enforces.
    p[PreferenceKeys.autoWait] = s.autoSelectWaitSec.coerceIn(1, 10)
    p.putOrRemove(PreferenceKeys.prefSource, s.preferredSourceId)
    p[PreferenceKeys.grouping] = s.streamGrouping.name
    p[PreferenceKeys.sort] = s.streamSort.name
    p[PreferenceKeys.rawDesc] = s.showRawStreamDescription
    p[PreferenceKeys.hideNonPlayable] = s.hideNonPlayableStreams
    p[PreferenceKeys.seekStep] = s.seekStepSec
    // Same ranges that read enforces for long skip (30..120) and resume rewind (0..30).
    p[PreferenceKeys.longSkip] = s.longSkipSec.coerceIn(30, 120)
    p[PreferenceKeys.resumeRewind] = s.resumeRewindSec.coerceIn(0, 30)
    p[PreferenceKeys.firstRun] = s.firstRunGuideDismissed
    p[PreferenceKeys.clipDetect] = s.clipboardLinkDetection
    p[PreferenceKeys.clipSeen] = s.clipboardLinkSeen
    p[PreferenceKeys.hideWatchedBrowse] = s.hideWatchedInBrowse
    p[PreferenceKeys.calHideWatched] = s.calendarHideWatched
    p[PreferenceKeys.gBright] = s.gestureBrightness
    p[PreferenceKeys.gVol] = s.gestureVolume
    p[PreferenceKeys.gSpeed] = s.gestureSpeedHold
    p[PreferenceKeys.gPinch] = s.gesturePinchZoom
    p[PreferenceKeys.aspect] = s.defaultAspect.name
    p[PreferenceKeys.speed] = s.defaultSpeed
    p[PreferenceKeys.resetSpeed] = s.resetSpeedEachTime
    p[PreferenceKeys.orientation] = s.orientation.name
    p[PreferenceKeys.keepOn] = s.keepScreenOn
    p[PreferenceKeys.pauseUnplug] = s.pauseOnHeadphoneUnplug
    p[PreferenceKeys.hwDecode] = s.hardwareDecoding.name
    p[PreferenceKeys.mobileData] = s.allowMobileData
    p[PreferenceKeys.external] = s.externalPlayer.name
    p[PreferenceKeys.audioLangs] = s.preferredAudioLanguages.joinLines()
    p[PreferenceKeys.subLangs] = s.preferredSubtitleLanguages.joinLines()
    p[PreferenceKeys.subMode] = s.subtitleMode.name
    p[PreferenceKeys.autoSubs] = s.autoFetchSubtitles
    p[PreferenceKeys.subSize] = s.subtitleSizeScale
    p[PreferenceKeys.subColor] = s.subtitleColor
    p[PreferenceKeys.subOutline] = s.subtitleOutline
    p[PreferenceKeys.subBg] = s.subtitleBackground
    p[PreferenceKeys.subBottom] = s.subtitleBottomPercent
    p[PreferenceKeys.subBold] = s.subtitleBold
    p[PreferenceKeys.subEdge] = s.subtitleEdge
    p[PreferenceKeys.subEdgeColor] = s.subtitleEdgeColor
    p[PreferenceKeys.subBgOpacity] = s.subtitleBgOpacity
    p[PreferenceKeys.timeout] = s.timeoutProfile.name
    p[PreferenceKeys.insecure] = s.allowInsecureHttp
    p[PreferenceKeys.hideNoPoster] = s.hideTitlesWithoutPoster
    p[PreferenceKeys.trailer] = s.trailerEnabled
    p[PreferenceKeys.trailerAuto] = s.trailerAutoplayHero
    p[PreferenceKeys.spoiler] = s.spoilerProtection
    // Every update goes through here, even one that changes another field, so the key decoded by
    // read is sealed again on each update when a codec is present.
    p.writeApiKey(s.metadataApiKey)
    p[PreferenceKeys.history] = s.saveWatchHistory
    p[PreferenceKeys.libSort] = s.librarySort.name
    p[PreferenceKeys.libView] = s.libraryView.name
    p[PreferenceKeys.recent] = s.recentSearchesEnabled
    p[PreferenceKeys.plugins] = s.pluginsEnabled
    p[PreferenceKeys.autoUpdate] = s.autoUpdateCheck
    p[PreferenceKeys.imgCache] = s.imageCacheLimitMb
    // The version is always the current one, whatever schemaVersion s carries.
    p[PreferenceKeys.schema] = AppSettings.CURRENT_SCHEMA
  }
}

/**
 * The string names are the on-disk identifiers shared by read and write. Renaming one orphans the
 * stored value, which then reads as its default. Keys for enums store constant names, so renaming
 * an enum constant also resets that setting.
 */
private object PreferenceKeys {
  /**
   * Holds the sealed key produced by ApiKeyStorage.sealForWrite, and is never written in
   * plaintext.
   */
  val apiKeyEnc = stringPreferencesKey("metadata_api_key_enc") // at-rest encrypted API key
  val theme = stringPreferencesKey("theme")
  val accent = stringPreferencesKey("accent")
  /**
   * Stored as text and accepted on read only if it is one of SettingsSyncLogic.FONT_SCALES.
   */
  val fontScale = stringPreferencesKey("font_scale")
  val homeOrder = stringPreferencesKey("home_order")
  val hiddenCatalogs = stringPreferencesKey("hidden_catalogs")
  val syncDirty = stringPreferencesKey("sync_dirty_keys")
  val language = stringPreferencesKey("language")
  val posterSize = stringPreferencesKey("poster_size")
  val titlesUnder = booleanPreferencesKey("titles_under_posters")
  val badges = booleanPreferencesKey("show_badges")
  val reduceMotion = booleanPreferencesKey("reduce_motion")
  val showCw = booleanPreferencesKey("show_continue_watching")
  val showUpNext = booleanPreferencesKey("show_up_next")
  val hero = booleanPreferencesKey("hero_enabled")
  val heroKey = stringPreferencesKey("hero_catalog_key")
  val hideAdult = booleanPreferencesKey("hide_adult")
  val rowCount = stringPreferencesKey("row_item_count")
  val resume = stringPreferencesKey("resume_behavior")
  /**
   * Passed through ProgressRules.clampThreshold on both write and read.
   */
  val threshold = doublePreferencesKey("completion_threshold")
  val autoNext = booleanPreferencesKey("auto_play_next")
  val countdown = intPreferencesKey("next_countdown_sec")
  val askNext = booleanPreferencesKey("ask_before_next")
  val streamSel = stringPreferencesKey("stream_selection")
  val prefRes = stringPreferencesKey("preferred_resolution")
  val langWords = stringPreferencesKey("preferred_language_words")
  val excluded = stringPreferencesKey("excluded_words")
  val maxSize = doublePreferencesKey("max_size_gb")
  val preferHdr = booleanPreferencesKey("prefer_hdr")
  val autoWait = intPreferencesKey("auto_select_wait_sec")
  /**
   * Removed when preferredSourceId is null, so absence means no preferred source.
   */
  val prefSource = longPreferencesKey("preferred_source_id")
  val grouping = stringPreferencesKey("stream_grouping")
  val sort = stringPreferencesKey("stream_sort")
  val rawDesc = booleanPreferencesKey("show_raw_stream_description")
  val hideNonPlayable = booleanPreferencesKey("hide_non_playable")
  val seekStep = intPreferencesKey("seek_step_sec")
  val longSkip = intPreferencesKey("long_skip_sec")
  val resumeRewind = intPreferencesKey("resume_rewind_sec")
  val firstRun = booleanPreferencesKey("first_run_guide_dismissed")
  val clipDetect = booleanPreferencesKey("clipboard_link_detection")
  val clipSeen = stringPreferencesKey("clipboard_link_seen")
  val hideWatchedBrowse = booleanPreferencesKey("hide_watched_browse")
  val calHideWatched = booleanPreferencesKey("calendar_hide_watched")
  val gBright = booleanPreferencesKey("gesture_brightness")
  val gVol = booleanPreferencesKey("gesture_volume")
  val gSpeed = booleanPreferencesKey("gesture_speed_hold")
  val gPinch = booleanPreferencesKey("gesture_pinch")
  val aspect = stringPreferencesKey("default_aspect")
  val speed = floatPreferencesKey("default_speed")
  val resetSpeed = booleanPreferencesKey("reset_speed")
  val orientation = stringPreferencesKey("orientation")
  val keepOn = booleanPreferencesKey("keep_screen_on")
  val pauseUnplug = booleanPreferencesKey("pause_on_unplug")
  val hwDecode = stringPreferencesKey("hardware_decoding")
  val mobileData = booleanPreferencesKey("allow_mobile_data")
  val external = stringPreferencesKey("external_player")
  val audioLangs = stringPreferencesKey("preferred_audio_langs")
  val subLangs = stringPreferencesKey("preferred_subtitle_langs")
  val subMode = stringPreferencesKey("subtitle_mode")
  val autoSubs = booleanPreferencesKey("auto_fetch_subtitles")
  val subSize = floatPreferencesKey("subtitle_size_scale")
  /**
   * Stored as a long value, like subtitle_edge_color.
   */
  val subColor = longPreferencesKey("subtitle_color")
  val subOutline = booleanPreferencesKey("subtitle_outline")
  val subBg = booleanPreferencesKey("subtitle_background")
  val subBottom = intPreferencesKey("subtitle_bottom_percent")
  val subBold = booleanPreferencesKey("subtitle_bold")
  val subEdge = stringPreferencesKey("subtitle_edge")
  val subEdgeColor = longPreferencesKey("subtitle_edge_color")
  val subBgOpacity = intPreferencesKey("subtitle_bg_opacity")
  val timeout = stringPreferencesKey("timeout_profile")
  val insecure = booleanPreferencesKey("allow_insecure_http")
  val hideNoPoster = booleanPreferencesKey("hide_titles_without_poster")
  val trailer = booleanPreferencesKey("trailer_enabled")
  val trailerAuto = booleanPreferencesKey("trailer_autoplay_hero")
  val spoiler = booleanPreferencesKey("spoiler_protection")
  // Plaintext API key; written only when no codec is present.
  val apiKey = stringPreferencesKey("metadata_api_key")
  val history = booleanPreferencesKey("save_watch_history")
  val libSort = stringPreferencesKey("library_sort")
  val libView = stringPreferencesKey("library_view")
  val recent = booleanPreferencesKey("recent_searches_enabled")
  val plugins = booleanPreferencesKey("plugins_enabled")
  val autoUpdate = booleanPreferencesKey("auto_update_check")
  val imgCache = intPreferencesKey("image_cache_limit_mb")
  /**
   * When this key is absent, read reports version 1.
   */
  val schema = intPreferencesKey("schema_version")
}
