/*
 * Builds the app's object graph by hand: one coroutine scope, a settings DataStore, one base
 * OkHttp client from which the player and download clients are derived, and repositories and
 * services created lazily on first access. start() installs implementations into the process-wide
 * PlayerDependencies seams and launches the background work: secret migration, a settings
 * collector, a stale-source refresh, sync and an update check. The collector keeps the volatile
 * timeoutScale and playerSettings fields in step with stored settings, and those fields are read
 * from other threads. Preview hints live in a map guarded by its own lock.
 */
package com.lorverix.app

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.lorverix.app.data.account.AccountApi
import com.lorverix.app.data.account.PrefsSessionStore
import com.lorverix.app.data.db.LorverixDatabase
import com.lorverix.app.data.db.RecentSearchDao
import com.lorverix.app.data.party.PartyApi
import com.lorverix.app.data.party.PartyController
import com.lorverix.app.data.plugins.PluginHttp
import com.lorverix.app.data.plugins.PluginScripts
import com.lorverix.app.data.plugins.QuickJsPluginRunner
import com.lorverix.app.data.plugins.TmdbResolver
import com.lorverix.app.data.remote.AddonClient
import com.lorverix.app.data.repo.CatalogRepository
import com.lorverix.app.data.repo.LibraryRepository
import com.lorverix.app.data.repo.MetaRepository
import com.lorverix.app.data.repo.PluginRepository
import com.lorverix.app.data.repo.PluginStreams
import com.lorverix.app.data.repo.ProgressRepository
import com.lorverix.app.data.repo.RoomMetaStore
import com.lorverix.app.data.repo.RowSnapshots
import com.lorverix.app.data.repo.SourceRepository
import com.lorverix.app.data.repo.StreamRepository
import com.lorverix.app.data.settings.KeystoreBox
import com.lorverix.app.data.settings.PlayerSettingsMapper
import com.lorverix.app.data.settings.SecretCodec
import com.lorverix.app.data.settings.SettingsRepository
import com.lorverix.app.data.settings.TimeoutProfile
import com.lorverix.app.data.settings.TrackMemoryPrefs
import com.lorverix.app.data.sync.SyncManager
import com.lorverix.app.data.update.UpdateController
import com.lorverix.app.data.update.Updater
import com.lorverix.app.domain.model.MetaPreview
import com.lorverix.app.domain.model.PlaybackRef
import com.lorverix.app.domain.plugins.PluginRunner
import com.lorverix.app.domain.sync.SyncLogic
import com.lorverix.app.ui.details.AppPlaybackGateway
import com.lorverix.app.ui.player.PlayerDependencies
import com.lorverix.app.ui.player.PlayerExit
import com.lorverix.app.ui.player.PlayerSettings
import com.lorverix.app.ui.player.PlayerSettingsProvider
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/** Constructor dependency wiring. */
class AppContainer(private val app: Application) {
    /**
     * SupervisorJob keeps a failing child, such as the refresh or a settings write, from
     * cancelling siblings like the long-running settings collector.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Lazy, so the database is opened only when a repository, DAO getter or sync first needs it.
     */
    val db: LorverixDatabase by lazy { LorverixDatabase.build(app) }

    /**
     * An unreadable settings file is replaced by empty preferences, so stored values are lost
     * rather than every read failing.
     */
    private val settingsStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
        scope = scope,
        produceFile = { app.preferencesDataStoreFile("settings") },
    )
    val settings = SettingsRepository(settingsStore, SecretCodec(KeystoreBox()))

    /**
     * Written by the settings collector on a Default thread and read through the addon client's
     * lambda on other threads, hence volatile. It stays 1.0 until settings first emit.
     */
    @Volatile var timeoutScale: Double = 1.0
    val http = AddonClient.createHttpClient(app.cacheDir.resolve("addon-http"))
    /**
     * The lambda reads the field on every call, so a later profile change reaches the existing
     * client without rebuilding it.
     */
    val addonClient = AddonClient(http, timeoutScale = { timeoutScale })
    /**
     * newBuilder shares the base client's connection pool and dispatcher but drops the cache. Its
     * fixed 15 s and 30 s timeouts are not affected by timeoutScale.
     */
    private val playerHttp: OkHttpClient = http.newBuilder()
        .cache(null)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val sources: SourceRepository by lazy { SourceRepository(db, db.sourceDao(), addonClient) }
    val catalogs: CatalogRepository by lazy {
        CatalogRepository(sources, addonClient, settings.settings, RowSnapshots(app.cacheDir.resolve("rows")))
    }
    val metas: MetaRepository by lazy { MetaRepository(sources, addonClient, RoomMetaStore(db.metaCacheDao())) }
    /**
     * pluginStreams is declared further down. That works because lazy blocks resolve on first
     * access, after the constructor has run.
     */
    val streams: StreamRepository by lazy { StreamRepository(sources, addonClient, pluginStreams) }
    val library: LibraryRepository by lazy { LibraryRepository(db.libraryDao()) }
    val progress: ProgressRepository by lazy { ProgressRepository(db.progressDao(), settings) }

    /** JS plugin runtime; plugin HTTP requests carry the app version in the user agent. */
    private val pluginHttp: PluginHttp by lazy {
        // versionName may be null. A null or blank value yields the user agent "Lorverix/0
        // (Android)".
        val name = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty().ifBlank { "0" }
        PluginHttp("Lorverix/$name (Android)")
    }
    val pluginRunner: PluginRunner by lazy {
        val scripts = PluginScripts(pluginHttp)
        // The runner and the script loader share one PluginHttp, so script fetches and plugin
        // requests send the same user agent.
        QuickJsPluginRunner(pluginHttp, scripts::load)
    }
    /**
     * masterSwitch and apiKey read settings.current() on each call, so toggling plugins or
     * changing the key needs no rebuild.
     */
    val pluginStreams: PluginStreams by lazy {
        PluginStreams(
            plugins = plugins,
            runner = pluginRunner,
            masterSwitch = { settings.current().pluginsEnabled },
            tmdb = TmdbResolver(
                http,
                apiKey = { settings.current().metadataApiKey },
                // Tests and the start example point this at a stand-in on this machine.
                baseUrl = System.getProperty("lorverix.tmdbUrl") ?: TmdbResolver.DEFAULT_BASE_URL,
            ),
        )
    }
    val plugins: PluginRepository by lazy {
        PluginRepository(
            dao = db.pluginDao(),
            fetch = { url ->
                withContext(Dispatchers.IO) {
                    // The result is a Result<String>. A non-2xx reply, a body over 2,000,000
                    // characters, or any other throw becomes a failure. A missing body counts as
                    // "".
                    runCatching {
                        http.newCall(Request.Builder().url(url).header("Accept", "application/json").build())
                            .execute()
                            .use { response ->
                                if (!response.isSuccessful) throw IOException("The repository answered with HTTP ${response.code}.")
                                (response.body?.string() ?: "").also {
                                    // The whole body is read into memory before the size is
                                    // checked.
                                    if (it.length > 2_000_000) throw IOException("The manifest is too large.")
                                }
                            }
                    }.recoverCatching {
                        // Every failure is rethrown as IOException. IO errors keep their message,
                        // or a fallback if it is null, and anything else gets the generic read
                        // message.
                        throw IOException(if (it is IOException) it.message ?: "Could not reach the repository." else "Could not read the repository.")
                    }
                }
            },
        )
    }
    /**
     * No cache, no http/https redirect hops, and longer timeouts than the player client.
     */
    private val downloadHttp = http.newBuilder()
        .cache(null)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Built on first access, which start() triggers through checkOnStart().
     */
    val updates: UpdateController by lazy {
        UpdateController(
            app = app,
            updater = Updater(downloadHttp, System.getProperty("lorverix.updateUrl") ?: Updater.DEFAULT_BASE_URL),
            scope = scope,
            autoEnabled = { settings.current().autoUpdateCheck },
        )
    }

    /**
     * A single session store is shared by accountApi and sync.
     */
    private val session = PrefsSessionStore(app.getSharedPreferences("lorverix_account", Context.MODE_PRIVATE))
    val accountApi = AccountApi(http, session, System.getProperty("lorverix.accountUrl") ?: AccountApi.DEFAULT_BASE_URL)
    val partyApi: PartyApi by lazy { PartyApi(accountApi) }

    /**
     * Returns a new controller on every call, each launching on the shared scope.
     */
    fun newPartyController(): PartyController = PartyController(partyApi, scope)
    val sync: SyncManager by lazy { SyncManager(accountApi, session, library, progress, sources, settings, scope) }

    // Previews keyed by "type|id", with the source they came from.
    private val hints = HashMap<String, Pair<MetaPreview, Long?>>()

    /**
     * The key for type "movie" and id "tt1" is "movie|tt1". A later put with the same key replaces
     * the earlier pair.
     */
    fun putHint(type: String, preview: MetaPreview, sourceId: Long?) {
        synchronized(hints) { hints["$type|${preview.id}"] = preview to sourceId }
    }

    /**
     * Returns null when no preview was stored for that type and id.
     */
    fun hint(type: String, id: String): Pair<MetaPreview, Long?>? =
        synchronized(hints) { hints["$type|$id"] }

    /**
     * Asks the database for the DAO on each read, and the first read opens the database.
     */
    val recentSearches: RecentSearchDao get() = db.recentSearchDao()
    val pendingLink = MutableStateFlow<String?>(null)
    /**
     * Eight buffer slots let tryEmit hand over exits without suspending. With no subscriber an
     * exit is simply dropped, and with a slow subscriber and a full buffer tryEmit returns false.
     */
    private val _playerExits = MutableSharedFlow<PlayerExit>(extraBufferCapacity = 8)

    /** Wires library, progress, and sync through the process-local player seams. */
    fun start() {
        // Runs in the background, so start() does not wait for the migration.
        scope.launch { settings.migrateSecrets() }
        PlayerDependencies.progressReporter = progress
        PlayerDependencies.httpClient = playerHttp
        PlayerDependencies.gateway = AppPlaybackGateway(this)
        PlayerDependencies.trackMemory = TrackMemoryPrefs(
            app.getSharedPreferences("lorverix_track_memory", Context.MODE_PRIVATE),
        )

        // Register the progress row the moment a session starts.
        PlayerDependencies.onPlaybackStarting = { request ->
            val ref = if (request.episodeId == null) {
                // A missing episodeId means the request is treated as a movie.
                PlaybackRef.movie(request.type, request.mediaId)
            } else {
                // If the episode id cannot be parsed, ref stays null and no progress row is
                // registered.
                SyncLogic.parseEpisodeId(request.mediaId, request.episodeId)
                    ?.let { (season, episode) ->
                        PlaybackRef.episode(
                            request.type, request.mediaId, request.episodeId, season, episode,
                        )
                    }
            }
            if (ref != null) progress.ensureRegistered(ref)
        }
        // save updates the snapshot at once so current() reflects it immediately, then persists it
        // asynchronously. The collector later overwrites the snapshot with the mapped stored
        // value.
        PlayerDependencies.settingsProvider = object : PlayerSettingsProvider {
            override fun current(): PlayerSettings = playerSettings
            override fun save(settings: PlayerSettings) {
                playerSettings = settings
                scope.launch {
                    this@AppContainer.settings.update { current ->
                        PlayerSettingsMapper.applyBack(current, settings)
                    }
                }
            }
        }
        // Each exit is offered to playerExits, which may drop it, and then asks sync to run with a
        // 2000 ms argument.
        PlayerDependencies.onExit = { exit ->
            _playerExits.tryEmit(exit)
            sync.syncSoon(2000L)
        }

        // Keep the player settings snapshot and the timeout scale in step with settings.
        scope.launch {
            settings.settings.collect {
                playerSettings = PlayerSettingsMapper.from(it)
                // The Patient profile gives a scale of 2.0, and every other profile gives 1.0.
                timeoutScale = if (it.timeoutProfile == TimeoutProfile.Patient) 2.0 else 1.0
            }
        }
        // Refresh stale sources at startup; failures are ignored.
        scope.launch { runCatching { sources.refreshStale() } }
        // The first access builds sync, which in turn builds the library, progress and sources
        // repositories.
        sync.start()
        updates.checkOnStart()
    }

    /**
     * Holds the default PlayerSettings() from construction until the collector's first emission.
     */
    @Volatile
    var playerSettings: PlayerSettings = PlayerSettings()

    /**
     * A read-only view, so only onExit can emit exits.
     */
    val playerExits: SharedFlow<PlayerExit> = _playerExits.asSharedFlow()
}
