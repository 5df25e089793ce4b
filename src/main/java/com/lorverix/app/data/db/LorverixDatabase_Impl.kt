/*
 * Implements the Room database for the app: it creates, drops, opens and checks nine SQLite tables
 * and hands out one lazily built DAO per data area. Room calls createOpenDelegate when a
 * connection opens. The delegate builds the tables on a new database and turns on foreign-key
 * enforcement for each connection. It then compares the live schema against the expected one,
 * table by table, before the database is used. The invalidation tracker and clearAllTables share
 * the same list of nine table names, so a table added to createAllTables must also be added to
 * both of those lists and to the validation checks.
 */
package com.lorverix.app.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete database class; every DAO it returns receives this instance, so DAO queries, the
 * invalidation tracker and clearing all run against the same connection pool and table list.
 */
@Suppress(names = ["CLASS_NAME_INCORRECT", "LOCAL_VARIABLE_EARLY_DECLARATION", "LocalVariableName", "PackageDirectoryMismatch", "PrivatePropertyName", "ClassName", "ktlint:standard:class-naming"])
public class LorverixDatabase_Impl : LorverixDatabase() {
  /**
   * Each DAO field uses Kotlin's default synchronized lazy, so the DAO is built at most once on
   * first access, even when several threads reach it together, and it is never built if it is not
   * used.
   */
  private val _sourceDao: Lazy<SourceDao> = lazy {
    SourceDao_Impl(this)
  }

  private val _libraryDao: Lazy<LibraryDao> = lazy {
    LibraryDao_Impl(this)
  }

  private val _progressDao: Lazy<ProgressDao> = lazy {
    ProgressDao_Impl(this)
  }

  private val _metaCacheDao: Lazy<MetaCacheDao> = lazy {
    MetaCacheDao_Impl(this)
  }

  private val _recentSearchDao: Lazy<RecentSearchDao> = lazy {
    RecentSearchDao_Impl(this)
  }

  private val _pluginDao: Lazy<PluginDao> = lazy {
    PluginDao_Impl(this)
  }

  /**
   * Room asks for this delegate when it opens the database. Its callbacks decide whether to build
   * tables, run migrations or reject a schema that does not match.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, and the second string must equal the value written
    // into room_master_table below. Room compares the stored value against it on open, so changing
    // one without the other makes every open fail the identity check.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "fabd0451fab21178ddeeca7a8b7ea1cd", "f47bbc803fed68cf98eaf04ef243883b") {
      // Runs only when Room treats the database as newly created. IF NOT EXISTS keeps each
      // statement harmless if a table or index is already present.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The id column uses AUTOINCREMENT, so ids of deleted rows are not handed out again.
        // lastError, lastErrorAt and nameOverride are the only nullable columns in this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sources` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `manifestUrl` TEXT NOT NULL, `manifestId` TEXT NOT NULL, `manifestJson` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `installedAt` INTEGER NOT NULL, `lastError` TEXT, `lastErrorAt` INTEGER, `nameOverride` TEXT)")
        // The unique index makes a second sources row with an existing manifestUrl a constraint
        // violation. What the caller sees then depends on the DAO's conflict handling.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sources_manifestUrl` ON `sources` (`manifestUrl`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_prefs` (`sourceId` INTEGER NOT NULL, `type` TEXT NOT NULL, `catalogId` TEXT NOT NULL, `showOnHome` INTEGER NOT NULL, `showInBrowse` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `type`, `catalogId`), FOREIGN KEY(`sourceId`) REFERENCES `sources`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Keyed by (type, id), so the same id under two different type values gives two separate
        // library rows rather than a conflict.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library` (`type` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `poster` TEXT, `background` TEXT, `year` TEXT, `genres` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`type`, `id`))")
        // The key includes season and episode, so a title gets one progress row per episode. For
        // example, (t, x, 1, 3) and (t, x, 1, 4) are separate rows, while writing (t, x, 1, 3)
        // again hits the same key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `progress` (`type` TEXT NOT NULL, `titleId` TEXT NOT NULL, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `videoId` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `watched` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `streamHint` TEXT, PRIMARY KEY(`type`, `titleId`, `season`, `episode`))")
        // Keyed only by (type, titleId), with no season or episode, so each title holds at most
        // one dismissed row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dismissed_continue` (`type` TEXT NOT NULL, `titleId` TEXT NOT NULL, `dismissedAt` INTEGER NOT NULL, PRIMARY KEY(`type`, `titleId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meta_cache` (`type` TEXT NOT NULL, `id` TEXT NOT NULL, `json` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`type`, `id`))")
        // The search text itself is the primary key, so the same text stored twice collides
        // instead of making a second row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recent_searches` (`text` TEXT NOT NULL, `searchedAt` INTEGER NOT NULL, PRIMARY KEY(`text`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `plugin_repos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `manifestUrl` TEXT NOT NULL, `repoId` TEXT NOT NULL, `name` TEXT NOT NULL, `version` TEXT NOT NULL, `description` TEXT NOT NULL, `author` TEXT, `fetchedAt` INTEGER NOT NULL, `consentedAt` INTEGER, `lastError` TEXT)")
        // Like sources.manifestUrl, plugin_repos.manifestUrl is unique. This is separate from the
        // AUTOINCREMENT id that the plugins table points to.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_plugin_repos_manifestUrl` ON `plugin_repos` (`manifestUrl`)")
        // plugins.repoId is an INTEGER that references plugin_repos.id, not the TEXT repoId column
        // of plugin_repos. Deleting a repo cascades to its plugins while foreign keys are
        // enforced.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `plugins` (`repoId` INTEGER NOT NULL, `pluginId` TEXT NOT NULL, `name` TEXT NOT NULL, `version` TEXT NOT NULL, `description` TEXT NOT NULL, `scriptUrl` TEXT NOT NULL, `types` TEXT NOT NULL, `permissions` TEXT NOT NULL, `enabled` INTEGER NOT NULL, PRIMARY KEY(`repoId`, `pluginId`), FOREIGN KEY(`repoId`) REFERENCES `plugin_repos`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Room's bookkeeping table stores the schema identity that later opens compare against the
        // delegate's hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 with INSERT OR REPLACE keeps exactly one identity row, overwriting any
        // earlier one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fabd0451fab21178ddeeca7a8b7ea1cd')")
      }

      // Drops the nine app tables but not room_master_table. Room calls this when it rebuilds the
      // schema destructively, after which createAllTables runs again.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sources`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_prefs`")
        connection.execSQL("DROP TABLE IF EXISTS `library`")
        connection.execSQL("DROP TABLE IF EXISTS `progress`")
        connection.execSQL("DROP TABLE IF EXISTS `dismissed_continue`")
        connection.execSQL("DROP TABLE IF EXISTS `meta_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `recent_searches`")
        connection.execSQL("DROP TABLE IF EXISTS `plugin_repos`")
        connection.execSQL("DROP TABLE IF EXISTS `plugins`")
      }

      // SQLite leaves foreign-key enforcement off per connection, so it is switched on at every
      // open. Without it, the CASCADE rules on catalog_prefs and plugins would not fire and
      // orphaned rows could remain.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the tracking that the invalidation tracker uses to report table changes on this
        // connection.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step and clears Room's FTS sync triggers, so migrations do not
      // run while those triggers are in place.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in a fixed order and reads the actual one
      // from the connection. It returns on the first mismatch, so later tables go unchecked once
      // one table fails.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSources: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, notNull, primary-key position, default value and
        // origin. Position 1 marks the first key column and 0 marks a column outside the key. Here
        // id is the sole key column, matching the CREATE TABLE statement.
        _columnsSources.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("manifestUrl", TableInfo.Column("manifestUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("manifestId", TableInfo.Column("manifestId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("manifestJson", TableInfo.Column("manifestJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("installedAt", TableInfo.Column("installedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("lastErrorAt", TableInfo.Column("lastErrorAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("nameOverride", TableInfo.Column("nameOverride", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSources: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique flag, column list and ASC order must match the CREATE UNIQUE INDEX in
        // createAllTables, or sources fails validation even when its columns are correct.
        _indicesSources.add(TableInfo.Index("index_sources_manifestUrl", true, listOf("manifestUrl"), listOf("ASC")))
        val _infoSources: TableInfo = TableInfo("sources", _columnsSources, _foreignKeysSources, _indicesSources)
        val _existingSources: TableInfo = read(connection, "sources")
        // TableInfo equality compares columns, foreign keys and indices as read from the live
        // database, so an extra column or a changed nullability counts as a mismatch.
        if (!_infoSources.equals(_existingSources)) {
          // A false result carries a message with the table name, the entity class, and the
          // expected and found descriptions one after the other, so the difference can be read
          // from the error.
          return RoomOpenDelegate.ValidationResult(false, """
              |sources(com.lorverix.app.data.db.SourceEntity).
              | Expected:
              |""".trimMargin() + _infoSources + """
              |
              | Found:
              |""".trimMargin() + _existingSources)
        }
        val _columnsCatalogPrefs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1, 2 and 3 give the key order sourceId, type, catalogId, the same order as the
        // PRIMARY KEY clause. Swapping two positions would fail validation.
        _columnsCatalogPrefs.put("sourceId", TableInfo.Column("sourceId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogPrefs.put("type", TableInfo.Column("type", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogPrefs.put("catalogId", TableInfo.Column("catalogId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogPrefs.put("showOnHome", TableInfo.Column("showOnHome", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogPrefs.put("showInBrowse", TableInfo.Column("showInBrowse", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogPrefs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are referenced table, on-delete action, on-update action, local columns
        // and referenced columns, so this matches FOREIGN KEY(sourceId) REFERENCES sources(id)
        // with CASCADE on delete.
        _foreignKeysCatalogPrefs.add(TableInfo.ForeignKey("sources", "CASCADE", "NO ACTION", listOf("sourceId"), listOf("id")))
        val _indicesCatalogPrefs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogPrefs: TableInfo = TableInfo("catalog_prefs", _columnsCatalogPrefs, _foreignKeysCatalogPrefs, _indicesCatalogPrefs)
        val _existingCatalogPrefs: TableInfo = read(connection, "catalog_prefs")
        if (!_infoCatalogPrefs.equals(_existingCatalogPrefs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |catalog_prefs(com.lorverix.app.data.db.CatalogPrefEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogPrefs + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogPrefs)
        }
        val _columnsLibrary: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // type and id take key positions 1 and 2. The remaining library columns are 0, and poster,
        // background and year are the nullable ones.
        _columnsLibrary.put("type", TableInfo.Column("type", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibrary.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibrary.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibrary.put("poster", TableInfo.Column("poster", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibrary.put("background", TableInfo.Column("background", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibrary.put("year", TableInfo.Column("year", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibrary.put("genres", TableInfo.Column("genres", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibrary.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLibrary: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLibrary: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLibrary: TableInfo = TableInfo("library", _columnsLibrary, _foreignKeysLibrary, _indicesLibrary)
        val _existingLibrary: TableInfo = read(connection, "library")
        if (!_infoLibrary.equals(_existingLibrary)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |library(com.lorverix.app.data.db.LibraryEntity).
              | Expected:
              |""".trimMargin() + _infoLibrary + """
              |
              | Found:
              |""".trimMargin() + _existingLibrary)
        }
        val _columnsProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The four key columns take positions 1 to 4 in the order type, titleId, season, episode.
        // streamHint is the only nullable column in progress.
        _columnsProgress.put("type", TableInfo.Column("type", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("titleId", TableInfo.Column("titleId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("season", TableInfo.Column("season", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("episode", TableInfo.Column("episode", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("watched", TableInfo.Column("watched", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProgress.put("streamHint", TableInfo.Column("streamHint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProgress: TableInfo = TableInfo("progress", _columnsProgress, _foreignKeysProgress, _indicesProgress)
        val _existingProgress: TableInfo = read(connection, "progress")
        if (!_infoProgress.equals(_existingProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |progress(com.lorverix.app.data.db.ProgressEntity).
              | Expected:
              |""".trimMargin() + _infoProgress + """
              |
              | Found:
              |""".trimMargin() + _existingProgress)
        }
        val _columnsDismissedContinue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Only type and titleId form the key here, matching the one-row-per-title rule of
        // dismissed_continue.
        _columnsDismissedContinue.put("type", TableInfo.Column("type", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDismissedContinue.put("titleId", TableInfo.Column("titleId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDismissedContinue.put("dismissedAt", TableInfo.Column("dismissedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDismissedContinue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDismissedContinue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDismissedContinue: TableInfo = TableInfo("dismissed_continue", _columnsDismissedContinue, _foreignKeysDismissedContinue, _indicesDismissedContinue)
        val _existingDismissedContinue: TableInfo = read(connection, "dismissed_continue")
        if (!_infoDismissedContinue.equals(_existingDismissedContinue)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dismissed_continue(com.lorverix.app.data.db.DismissedEntity).
              | Expected:
              |""".trimMargin() + _infoDismissedContinue + """
              |
              | Found:
              |""".trimMargin() + _existingDismissedContinue)
        }
        val _columnsMetaCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // meta_cache is keyed by (type, id) like library, and all four of its columns are NOT
        // NULL.
        _columnsMetaCache.put("type", TableInfo.Column("type", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMetaCache.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMetaCache.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMetaCache.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMetaCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMetaCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMetaCache: TableInfo = TableInfo("meta_cache", _columnsMetaCache, _foreignKeysMetaCache, _indicesMetaCache)
        val _existingMetaCache: TableInfo = read(connection, "meta_cache")
        if (!_infoMetaCache.equals(_existingMetaCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |meta_cache(com.lorverix.app.data.db.MetaCacheEntity).
              | Expected:
              |""".trimMargin() + _infoMetaCache + """
              |
              | Found:
              |""".trimMargin() + _existingMetaCache)
        }
        val _columnsRecentSearches: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // A single-column key on text, with searchedAt as the only other column.
        _columnsRecentSearches.put("text", TableInfo.Column("text", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentSearches.put("searchedAt", TableInfo.Column("searchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecentSearches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecentSearches: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecentSearches: TableInfo = TableInfo("recent_searches", _columnsRecentSearches, _foreignKeysRecentSearches, _indicesRecentSearches)
        val _existingRecentSearches: TableInfo = read(connection, "recent_searches")
        if (!_infoRecentSearches.equals(_existingRecentSearches)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recent_searches(com.lorverix.app.data.db.RecentSearchEntity).
              | Expected:
              |""".trimMargin() + _infoRecentSearches + """
              |
              | Found:
              |""".trimMargin() + _existingRecentSearches)
        }
        val _columnsPluginRepos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // author, consentedAt and lastError are the nullable columns of plugin_repos. Marking any
        // of them notNull here would reject existing databases.
        _columnsPluginRepos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPluginRepos.put("manifestUrl", TableInfo.Column("manifestUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPluginRepos.put("repoId", TableInfo.Column("repoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPluginRepos.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPluginRepos.put("version", TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPluginRepos.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPluginRepos.put("author", TableInfo.Column("author", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPluginRepos.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPluginRepos.put("consentedAt", TableInfo.Column("consentedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPluginRepos.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPluginRepos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPluginRepos: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must match the unique index on plugin_repos.manifestUrl created alongside the table.
        _indicesPluginRepos.add(TableInfo.Index("index_plugin_repos_manifestUrl", true, listOf("manifestUrl"), listOf("ASC")))
        val _infoPluginRepos: TableInfo = TableInfo("plugin_repos", _columnsPluginRepos, _foreignKeysPluginRepos, _indicesPluginRepos)
        val _existingPluginRepos: TableInfo = read(connection, "plugin_repos")
        if (!_infoPluginRepos.equals(_existingPluginRepos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |plugin_repos(com.lorverix.app.data.db.PluginRepoEntity).
              | Expected:
              |""".trimMargin() + _infoPluginRepos + """
              |
              | Found:
              |""".trimMargin() + _existingPluginRepos)
        }
        val _columnsPlugins: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // repoId is INTEGER here, matching the integer id it references in plugin_repos, and it
        // holds key position 1 ahead of pluginId.
        _columnsPlugins.put("repoId", TableInfo.Column("repoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlugins.put("pluginId", TableInfo.Column("pluginId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlugins.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlugins.put("version", TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlugins.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlugins.put("scriptUrl", TableInfo.Column("scriptUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlugins.put("types", TableInfo.Column("types", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlugins.put("permissions", TableInfo.Column("permissions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlugins.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlugins: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Mirrors the FOREIGN KEY clause on plugins, with CASCADE on delete and NO ACTION on
        // update.
        _foreignKeysPlugins.add(TableInfo.ForeignKey("plugin_repos", "CASCADE", "NO ACTION", listOf("repoId"), listOf("id")))
        val _indicesPlugins: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlugins: TableInfo = TableInfo("plugins", _columnsPlugins, _foreignKeysPlugins, _indicesPlugins)
        val _existingPlugins: TableInfo = read(connection, "plugins")
        if (!_infoPlugins.equals(_existingPlugins)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |plugins(com.lorverix.app.data.db.PluginEntity).
              | Expected:
              |""".trimMargin() + _infoPlugins + """
              |
              | Found:
              |""".trimMargin() + _existingPlugins)
        }
        // Reached only when all nine tables matched; a null message means the schema is accepted.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no FTS shadow tables or views, so both maps stay empty. The tracker watches the nine
   * named tables so that observers are told when writes change them.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sources", "catalog_prefs", "library", "progress", "dismissed_continue", "meta_cache", "recent_searches", "plugin_repos", "plugins")
  }

  /**
   * The true argument tells Room that foreign keys are present, which is the case for
   * catalog_prefs and plugins. The table list must stay in line with the one given to the tracker.
   */
  public override fun clearAllTables() {
    super.performClear(true, "sources", "catalog_prefs", "library", "progress", "dismissed_continue", "meta_cache", "recent_searches", "plugin_repos", "plugins")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation requires, so Room can
   * check at build time that those converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SourceDao::class, SourceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LibraryDao::class, LibraryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProgressDao::class, ProgressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MetaCacheDao::class, MetaCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecentSearchDao::class, RecentSearchDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PluginDao::class, PluginDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration spec classes are declared, so the returned set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Contributes no automatic migrations; the list is always empty whatever specs are passed in.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every accessor returns its lazy value, so repeated calls on one database instance give back
   * the same DAO object.
   */
  public override fun sourceDao(): SourceDao = _sourceDao.value

  public override fun libraryDao(): LibraryDao = _libraryDao.value

  public override fun progressDao(): ProgressDao = _progressDao.value

  public override fun metaCacheDao(): MetaCacheDao = _metaCacheDao.value

  public override fun recentSearchDao(): RecentSearchDao = _recentSearchDao.value

  public override fun pluginDao(): PluginDao = _pluginDao.value
}
