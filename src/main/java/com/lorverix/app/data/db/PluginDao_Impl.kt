/*
 * Stores plugin repositories and their plugins in two SQLite tables, plugin_repos and plugins,
 * using Room's connection-based API. Each write runs through performSuspending as a read-write
 * transaction. Each one-shot read runs on a read-only connection with no transaction. The two
 * observe methods return Flows that Room re-runs whenever their watched table changes. The three
 * adapters built in init hold the SQL and bindings for inserting a repo, upserting a plugin and
 * rewriting a whole repo row; every other method prepares its own statement, binds by 1-based
 * index and closes it in a finally block.
 */
package com.lorverix.app.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "RemoveRedundantQualifierName", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE", "UNUSED_VARIABLE")
class PluginDao_Impl(
  __db: RoomDatabase,
) : PluginDao {
  /**
   * Database handle shared by every method; each one gets its connection from it through
   * performSuspending or createFlow rather than holding one.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for plugin_repos, used only by insertRepo; it maps a key of 0 to NULL so that
   * the database picks the id.
   */
  private val __insertAdapterOfPluginRepoEntity: EntityInsertAdapter<PluginRepoEntity>

  /**
   * Insert adapter for plugins, used only by upsertPlugin; it replaces a conflicting row instead
   * of failing.
   */
  private val __insertAdapterOfPluginEntity: EntityInsertAdapter<PluginEntity>

  /**
   * Update adapter that rewrites every column of one plugin_repos row, matched by id; used only by
   * updateRepo.
   */
  private val __updateAdapterOfPluginRepoEntity: EntityDeleteOrUpdateAdapter<PluginRepoEntity>

  init {
    // Assigned first so the field is set before any method can run; the adapters below do not read
    // it.
    this.__db = __db
    this.__insertAdapterOfPluginRepoEntity = object : EntityInsertAdapter<PluginRepoEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so a new entity built with id 0 gets a key chosen
      // by the database. A nonzero id is stored as given. OR ABORT makes a constraint conflict
      // throw, which rolls back the caller's transaction.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `plugin_repos` (`id`,`manifestUrl`,`repoId`,`name`,`version`,`description`,`author`,`fetchedAt`,`consentedAt`,`lastError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Binding order must match the column list in createQuery: placeholder 1 is id, and
      // placeholder 10 is lastError.
      protected override fun bind(statement: SQLiteStatement, entity: PluginRepoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.manifestUrl)
        statement.bindText(3, entity.repoId)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.version)
        statement.bindText(6, entity.description)
        // author, consentedAt and lastError are the only nullable fields, so each one is checked
        // and bound as SQL NULL instead of calling a typed bind with null.
        val _tmpAuthor: String? = entity.author
        if (_tmpAuthor == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAuthor)
        }
        statement.bindLong(8, entity.fetchedAt)
        val _tmpConsentedAt: Long? = entity.consentedAt
        if (_tmpConsentedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpConsentedAt)
        }
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastError)
        }
      }
    }
    this.__insertAdapterOfPluginEntity = object : EntityInsertAdapter<PluginEntity>() {
      // OR REPLACE deletes any row that clashes on a unique constraint and inserts this one. All
      // nine columns come from the entity, so an upsert also overwrites the stored enabled flag.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `plugins` (`repoId`,`pluginId`,`name`,`version`,`description`,`scriptUrl`,`types`,`permissions`,`enabled`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PluginEntity) {
        statement.bindLong(1, entity.repoId)
        statement.bindText(2, entity.pluginId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.version)
        statement.bindText(5, entity.description)
        statement.bindText(6, entity.scriptUrl)
        statement.bindText(7, entity.types)
        statement.bindText(8, entity.permissions)
        // Booleans are stored as integers; observePlugins and getPlugins turn them back with != 0,
        // so true becomes 1 and false becomes 0.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
    this.__updateAdapterOfPluginRepoEntity = object : EntityDeleteOrUpdateAdapter<PluginRepoEntity>() {
      // Every column, including id, is set from the entity, and the row is found by the same id.
      // Changing id on an entity that was already read therefore matches no row instead of moving
      // it.
      protected override fun createQuery(): String = "UPDATE OR ABORT `plugin_repos` SET `id` = ?,`manifestUrl` = ?,`repoId` = ?,`name` = ?,`version` = ?,`description` = ?,`author` = ?,`fetchedAt` = ?,`consentedAt` = ?,`lastError` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PluginRepoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.manifestUrl)
        statement.bindText(3, entity.repoId)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.version)
        statement.bindText(6, entity.description)
        val _tmpAuthor: String? = entity.author
        if (_tmpAuthor == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAuthor)
        }
        statement.bindLong(8, entity.fetchedAt)
        val _tmpConsentedAt: Long? = entity.consentedAt
        if (_tmpConsentedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpConsentedAt)
        }
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastError)
        }
        // Placeholder 11 is the WHERE id; it is bound from entity.id again, so the SET and WHERE
        // values are always equal.
        statement.bindLong(11, entity.id)
      }
    }
  }

  /**
   * Runs as a write transaction (isReadOnly false, inTransaction true). Returns the rowid that
   * insertAndReturnId reports for the new row, for example the next free id when e.id is 0.
   */
  public override suspend fun insertRepo(e: PluginRepoEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPluginRepoEntity.insertAndReturnId(_connection, e)
  }

  /**
   * Unit return: a replace and a fresh insert look the same to the caller.
   */
  public override suspend fun upsertPlugin(e: PluginEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPluginEntity.insert(_connection, e)
  }

  /**
   * The affected-row count from handle is discarded, so updating an id with no row is a silent
   * no-op.
   */
  public override suspend fun updateRepo(e: PluginRepoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPluginRepoEntity.handle(_connection, e)
  }

  /**
   * Emits the whole plugin_repos table ordered by id, and emits it again after each change to that
   * table. Nothing runs until the Flow is collected.
   */
  public override fun observeRepos(): Flow<List<PluginRepoEntity>> {
    val _sql: String = "SELECT * FROM plugin_repos ORDER BY id ASC"
    // The table array tells Room which invalidations trigger a re-query; a write to plugins alone
    // does not re-run this block.
    return createFlow(__db, false, arrayOf("plugin_repos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are resolved once by name before stepping, so SELECT * stays correct if
        // the column order changes; a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfManifestUrl: Int = getColumnIndexOrThrow(_stmt, "manifestUrl")
        val _columnIndexOfRepoId: Int = getColumnIndexOrThrow(_stmt, "repoId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfConsentedAt: Int = getColumnIndexOrThrow(_stmt, "consentedAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<PluginRepoEntity> = mutableListOf()
        // Each step() moves to the next row; an empty table returns an empty list, never null.
        while (_stmt.step()) {
          val _item: PluginRepoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpManifestUrl: String
          _tmpManifestUrl = _stmt.getText(_columnIndexOfManifestUrl)
          val _tmpRepoId: String
          _tmpRepoId = _stmt.getText(_columnIndexOfRepoId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpConsentedAt: Long?
          if (_stmt.isNull(_columnIndexOfConsentedAt)) {
            _tmpConsentedAt = null
          } else {
            _tmpConsentedAt = _stmt.getLong(_columnIndexOfConsentedAt)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          // The constructor arguments are positional, so their order must follow
          // PluginRepoEntity's parameter order.
          _item = PluginRepoEntity(_tmpId,_tmpManifestUrl,_tmpRepoId,_tmpName,_tmpVersion,_tmpDescription,_tmpAuthor,_tmpFetchedAt,_tmpConsentedAt,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override fun observePlugins(): Flow<List<PluginEntity>> {
    // COLLATE NOCASE sorts names without regard to ASCII case, so "alpha" comes before "Beta",
    // while a plain ASC sort would put "Beta" first.
    val _sql: String = "SELECT * FROM plugins ORDER BY name COLLATE NOCASE ASC"
    // Re-queried only when plugins changes, for example after upsertPlugin, setPluginEnabled or
    // disableAll.
    return createFlow(__db, false, arrayOf("plugins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRepoId: Int = getColumnIndexOrThrow(_stmt, "repoId")
        val _columnIndexOfPluginId: Int = getColumnIndexOrThrow(_stmt, "pluginId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfScriptUrl: Int = getColumnIndexOrThrow(_stmt, "scriptUrl")
        val _columnIndexOfTypes: Int = getColumnIndexOrThrow(_stmt, "types")
        val _columnIndexOfPermissions: Int = getColumnIndexOrThrow(_stmt, "permissions")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _result: MutableList<PluginEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PluginEntity
          val _tmpRepoId: Long
          _tmpRepoId = _stmt.getLong(_columnIndexOfRepoId)
          val _tmpPluginId: String
          _tmpPluginId = _stmt.getText(_columnIndexOfPluginId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpScriptUrl: String
          _tmpScriptUrl = _stmt.getText(_columnIndexOfScriptUrl)
          val _tmpTypes: String
          _tmpTypes = _stmt.getText(_columnIndexOfTypes)
          val _tmpPermissions: String
          _tmpPermissions = _stmt.getText(_columnIndexOfPermissions)
          val _tmpEnabled: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int and compared with 0, so any nonzero value reads
          // as enabled.
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          _item = PluginEntity(_tmpRepoId,_tmpPluginId,_tmpName,_tmpVersion,_tmpDescription,_tmpScriptUrl,_tmpTypes,_tmpPermissions,_tmpEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only connection with no transaction (isReadOnly true, inTransaction false); returns null
   * when no row has this id.
   */
  public override suspend fun getRepo(id: Long): PluginRepoEntity? {
    val _sql: String = "SELECT * FROM plugin_repos WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The parameter is bound before the column lookups; both only need the prepared statement,
        // not a stepped row.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfManifestUrl: Int = getColumnIndexOrThrow(_stmt, "manifestUrl")
        val _columnIndexOfRepoId: Int = getColumnIndexOrThrow(_stmt, "repoId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfConsentedAt: Int = getColumnIndexOrThrow(_stmt, "consentedAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: PluginRepoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpManifestUrl: String
          _tmpManifestUrl = _stmt.getText(_columnIndexOfManifestUrl)
          val _tmpRepoId: String
          _tmpRepoId = _stmt.getText(_columnIndexOfRepoId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpConsentedAt: Long?
          if (_stmt.isNull(_columnIndexOfConsentedAt)) {
            _tmpConsentedAt = null
          } else {
            _tmpConsentedAt = _stmt.getLong(_columnIndexOfConsentedAt)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _result = PluginRepoEntity(_tmpId,_tmpManifestUrl,_tmpRepoId,_tmpName,_tmpVersion,_tmpDescription,_tmpAuthor,_tmpFetchedAt,_tmpConsentedAt,_tmpLastError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a repo by its exact manifestUrl; the string comparison uses the column's default
   * collation, so it is case-sensitive unless the schema says otherwise.
   */
  public override suspend fun getRepoByUrl(url: String): PluginRepoEntity? {
    // LIMIT 1 with no ORDER BY: if several rows share the URL, which one comes back is not fixed.
    val _sql: String = "SELECT * FROM plugin_repos WHERE manifestUrl = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfManifestUrl: Int = getColumnIndexOrThrow(_stmt, "manifestUrl")
        val _columnIndexOfRepoId: Int = getColumnIndexOrThrow(_stmt, "repoId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfConsentedAt: Int = getColumnIndexOrThrow(_stmt, "consentedAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: PluginRepoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpManifestUrl: String
          _tmpManifestUrl = _stmt.getText(_columnIndexOfManifestUrl)
          val _tmpRepoId: String
          _tmpRepoId = _stmt.getText(_columnIndexOfRepoId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpConsentedAt: Long?
          if (_stmt.isNull(_columnIndexOfConsentedAt)) {
            _tmpConsentedAt = null
          } else {
            _tmpConsentedAt = _stmt.getLong(_columnIndexOfConsentedAt)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _result = PluginRepoEntity(_tmpId,_tmpManifestUrl,_tmpRepoId,_tmpName,_tmpVersion,_tmpDescription,_tmpAuthor,_tmpFetchedAt,_tmpConsentedAt,_tmpLastError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all plugins whose repoId equals the argument, in no specified order, or an empty list
   * when none match.
   */
  public override suspend fun getPlugins(repoId: Long): List<PluginEntity> {
    val _sql: String = "SELECT * FROM plugins WHERE repoId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, repoId)
        val _columnIndexOfRepoId: Int = getColumnIndexOrThrow(_stmt, "repoId")
        val _columnIndexOfPluginId: Int = getColumnIndexOrThrow(_stmt, "pluginId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfScriptUrl: Int = getColumnIndexOrThrow(_stmt, "scriptUrl")
        val _columnIndexOfTypes: Int = getColumnIndexOrThrow(_stmt, "types")
        val _columnIndexOfPermissions: Int = getColumnIndexOrThrow(_stmt, "permissions")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _result: MutableList<PluginEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PluginEntity
          val _tmpRepoId: Long
          _tmpRepoId = _stmt.getLong(_columnIndexOfRepoId)
          val _tmpPluginId: String
          _tmpPluginId = _stmt.getText(_columnIndexOfPluginId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpScriptUrl: String
          _tmpScriptUrl = _stmt.getText(_columnIndexOfScriptUrl)
          val _tmpTypes: String
          _tmpTypes = _stmt.getText(_columnIndexOfTypes)
          val _tmpPermissions: String
          _tmpPermissions = _stmt.getText(_columnIndexOfPermissions)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          _item = PluginEntity(_tmpRepoId,_tmpPluginId,_tmpName,_tmpVersion,_tmpDescription,_tmpScriptUrl,_tmpTypes,_tmpPermissions,_tmpEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears only lastError for one repo; passing null stores SQL NULL, so the entity reads
   * back with lastError == null.
   */
  public override suspend fun setRepoError(id: Long, error: String?) {
    val _sql: String = "UPDATE plugin_repos SET lastError = ? WHERE id = ?"
    // Runs in a write transaction; a missing id updates zero rows and raises no error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // A single step() executes the UPDATE; it returns no rows, so the result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears consentedAt alone; null withdraws consent by storing SQL NULL, and any other
   * value is stored as given.
   */
  public override suspend fun setConsent(id: Long, at: Long?) {
    val _sql: String = "UPDATE plugin_repos SET consentedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (at == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, at)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the plugin_repos row only; this statement does not touch the plugins table.
   */
  public override suspend fun deleteRepo(id: Long) {
    val _sql: String = "DELETE FROM plugin_repos WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both keys must match, so only one plugin of one repo is deleted and same-named plugins in
   * other repos stay.
   */
  public override suspend fun deletePlugin(repoId: Long, pluginId: String) {
    val _sql: String = "DELETE FROM plugins WHERE repoId = ? AND pluginId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, repoId)
        _argIndex = 2
        _stmt.bindText(_argIndex, pluginId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flips the flag for one plugin, matched by repoId and pluginId, without rewriting its other
   * columns as upsertPlugin would.
   */
  public override suspend fun setPluginEnabled(
    repoId: Long,
    pluginId: String,
    enabled: Boolean,
  ) {
    val _sql: String = "UPDATE plugins SET enabled = ? WHERE repoId = ? AND pluginId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Uses the same 1/0 encoding as the plugin insert adapter, so the readers decode it
        // consistently.
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, repoId)
        _argIndex = 3
        _stmt.bindText(_argIndex, pluginId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One statement clears enabled on every plugin of the repo; it runs as a single transaction, so
   * the observePlugins Flow sees all of them change together.
   */
  public override suspend fun disableAll(repoId: Long) {
    val _sql: String = "UPDATE plugins SET enabled = 0 WHERE repoId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, repoId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every mapped field is a Long, String or Boolean handled directly in the
     * bindings above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
