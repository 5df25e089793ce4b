/*
 * Implements SourceDao by moving SourceEntity and CatalogPrefEntity objects in and out of the
 * `sources` and `catalog_prefs` tables of a RoomDatabase. Writes run inside performSuspending on a
 * writable connection within a transaction. They go either through the three adapter fields
 * (insert sources, insert-or-replace prefs, update sources) or through single UPDATE/DELETE
 * statements prepared inline. Reads run on a read-only connection and rebuild each entity column
 * by column, turning 1/0 back into Boolean and SQL NULL into Kotlin null. observeAll and
 * observePrefs return Flows from createFlow that re-run their query after writes to the named
 * table, so writes made here also refresh those observers.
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

/**
 * Keeps only the database handle and the adapters; no rows are cached. Every method prepares its
 * own statement for a connection obtained in that call and closes it in a finally block, so no
 * statement outlives its call.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SourceDao_Impl(
  private val db: RoomDatabase,
) : SourceDao {
  /**
   * Used only by insert(); converts one SourceEntity into one INSERT for the `sources` table.
   */
  private val insertAdapterOfSourceEntity: EntityInsertAdapter<SourceEntity> = object :
      EntityInsertAdapter<SourceEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL, so an entity with id 0 never inserts a literal 0
    // key, and insert() reports the row id SQLite chose. OR ABORT makes a constraint conflict,
    // such as a duplicate key, throw instead of overwriting the existing row.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `sources` (`id`,`manifestUrl`,`manifestId`,`manifestJson`,`fetchedAt`,`enabled`,`sortOrder`,`installedAt`,`lastError`,`lastErrorAt`,`nameOverride`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    // Bind positions 1 to 11 must follow the column list in createQuery exactly; reordering one
    // side without the other silently writes values into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.manifestUrl)
      statement.bindText(3, entity.manifestId)
      statement.bindText(4, entity.manifestJson)
      statement.bindLong(5, entity.fetchedAt)
      // SQLite has no boolean type, so enabled is stored as 1 or 0; the readers below treat any
      // nonzero value as true.
      val _tmp: Int = if (entity.enabled) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      // sortOrder is an Int in the entity but binds as a Long, which SQLite stores as an integer
      // either way.
      statement.bindLong(7, entity.sortOrder.toLong())
      statement.bindLong(8, entity.installedAt)
      // Each nullable field binds an explicit SQL NULL when it is null; a non-null value binds as
      // text or as an integer.
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpLastError)
      }
      val _tmpLastErrorAt: Long? = entity.lastErrorAt
      if (_tmpLastErrorAt == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpLastErrorAt)
      }
      val _tmpNameOverride: String? = entity.nameOverride
      if (_tmpNameOverride == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpNameOverride)
      }
    }
  }

  /**
   * Used only by upsertPref(). INSERT OR REPLACE deletes any existing row that conflicts on a
   * unique or primary key and inserts this one, so calling it twice for the same key leaves one
   * row holding the newer flags.
   */
  private val insertAdapterOfCatalogPrefEntity: EntityInsertAdapter<CatalogPrefEntity> = object :
      EntityInsertAdapter<CatalogPrefEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_prefs` (`sourceId`,`type`,`catalogId`,`showOnHome`,`showInBrowse`) VALUES (?,?,?,?,?)"

    // showOnHome and showInBrowse are stored as 1/0 in positions 4 and 5, after the three key-like
    // text and id columns.
    protected override fun bind(statement: SQLiteStatement, entity: CatalogPrefEntity) {
      statement.bindLong(1, entity.sourceId)
      statement.bindText(2, entity.type)
      statement.bindText(3, entity.catalogId)
      val _tmp: Int = if (entity.showOnHome) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      val _tmp_1: Int = if (entity.showInBrowse) 1 else 0
      statement.bindLong(5, _tmp_1.toLong())
    }
  }

  /**
   * Used only by update(); rewrites every column of the row whose id equals entity.id.
   */
  private val updateAdapterOfSourceEntity: EntityDeleteOrUpdateAdapter<SourceEntity> = object :
      EntityDeleteOrUpdateAdapter<SourceEntity>() {
    // SET `id` = ? rewrites the key too, but bind() passes the same entity.id to both places, so
    // the key stays the same. If no row has that id, nothing changes and no error is raised.
    protected override fun createQuery(): String = "UPDATE OR ABORT `sources` SET `id` = ?,`manifestUrl` = ?,`manifestId` = ?,`manifestJson` = ?,`fetchedAt` = ?,`enabled` = ?,`sortOrder` = ?,`installedAt` = ?,`lastError` = ?,`lastErrorAt` = ?,`nameOverride` = ? WHERE `id` = ?"

    // Positions 1 to 11 mirror the insert binding; position 12 is the WHERE key.
    protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.manifestUrl)
      statement.bindText(3, entity.manifestId)
      statement.bindText(4, entity.manifestJson)
      statement.bindLong(5, entity.fetchedAt)
      val _tmp: Int = if (entity.enabled) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      statement.bindLong(7, entity.sortOrder.toLong())
      statement.bindLong(8, entity.installedAt)
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpLastError)
      }
      val _tmpLastErrorAt: Long? = entity.lastErrorAt
      if (_tmpLastErrorAt == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpLastErrorAt)
      }
      val _tmpNameOverride: String? = entity.nameOverride
      if (_tmpNameOverride == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpNameOverride)
      }
      // Binding the WHERE key last matches the order of the placeholders in the UPDATE text.
      statement.bindLong(12, entity.id)
    }
  }

  /**
   * Returns the row id of the new row; for an entity with id 0 that id is chosen by SQLite. A
   * conflict throws, and the transaction started by performSuspending(db, false, true) rolls back.
   */
  public override suspend fun insert(entity: SourceEntity): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapterOfSourceEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Insert-or-replace through the prefs adapter, inside a write transaction; nothing is returned.
   */
  public override suspend fun upsertPref(pref: CatalogPrefEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfCatalogPrefEntity.insert(_connection, pref)
  }

  /**
   * handle() counts the updated rows, but that count is dropped here, so an update aimed at a
   * missing id fails silently.
   */
  public override suspend fun update(entity: SourceEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfSourceEntity.handle(_connection, entity)
  }

  /**
   * createFlow re-runs this block after any change to `sources` reported by the database, so each
   * emission is a new full list. Ordering is by sortOrder, then id for ties: rows (id 3, order 0),
   * (id 1, order 1), (id 2, order 1) come out as 3, 1, 2.
   */
  public override fun observeAll(): Flow<List<SourceEntity>> {
    val _sql: String = "SELECT * FROM sources ORDER BY sortOrder ASC, id ASC"
    return createFlow(db, false, arrayOf("sources")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once before the row loop, so the mapping does not depend
        // on the order of SELECT *; a missing column throws at this point.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfManifestUrl: Int = getColumnIndexOrThrow(_stmt, "manifestUrl")
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifestId")
        val _columnIndexOfManifestJson: Int = getColumnIndexOrThrow(_stmt, "manifestJson")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorAt: Int = getColumnIndexOrThrow(_stmt, "lastErrorAt")
        val _columnIndexOfNameOverride: Int = getColumnIndexOrThrow(_stmt, "nameOverride")
        val _result: MutableList<SourceEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so an empty table
        // yields an empty list.
        while (_stmt.step()) {
          val _item: SourceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpManifestUrl: String
          _tmpManifestUrl = _stmt.getText(_columnIndexOfManifestUrl)
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpManifestJson: String
          _tmpManifestJson = _stmt.getText(_columnIndexOfManifestJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpEnabled: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int and compared with 0, so any nonzero value, such
          // as 2, reads as enabled.
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpSortOrder: Int
          // toInt() keeps only the low 32 bits, which matches the Int range that the writers bind.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          // isNull is checked first so that a SQL NULL becomes a Kotlin null rather than a read
          // value.
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastErrorAt: Long?
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt)
          }
          val _tmpNameOverride: String?
          if (_stmt.isNull(_columnIndexOfNameOverride)) {
            _tmpNameOverride = null
          } else {
            _tmpNameOverride = _stmt.getText(_columnIndexOfNameOverride)
          }
          // Arguments are positional, so this order must match the SourceEntity constructor's
          // parameter order.
          _item = SourceEntity(_tmpId,_tmpManifestUrl,_tmpManifestId,_tmpManifestJson,_tmpFetchedAt,_tmpEnabled,_tmpSortOrder,_tmpInstalledAt,_tmpLastError,_tmpLastErrorAt,_tmpNameOverride)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as observeAll, but a one-time read on a read-only connection with no
   * transaction (performSuspending(db, true, false)).
   */
  public override suspend fun getAll(): List<SourceEntity> {
    val _sql: String = "SELECT * FROM sources ORDER BY sortOrder ASC, id ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfManifestUrl: Int = getColumnIndexOrThrow(_stmt, "manifestUrl")
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifestId")
        val _columnIndexOfManifestJson: Int = getColumnIndexOrThrow(_stmt, "manifestJson")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorAt: Int = getColumnIndexOrThrow(_stmt, "lastErrorAt")
        val _columnIndexOfNameOverride: Int = getColumnIndexOrThrow(_stmt, "nameOverride")
        val _result: MutableList<SourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SourceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpManifestUrl: String
          _tmpManifestUrl = _stmt.getText(_columnIndexOfManifestUrl)
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpManifestJson: String
          _tmpManifestJson = _stmt.getText(_columnIndexOfManifestJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastErrorAt: Long?
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt)
          }
          val _tmpNameOverride: String?
          if (_stmt.isNull(_columnIndexOfNameOverride)) {
            _tmpNameOverride = null
          } else {
            _tmpNameOverride = _stmt.getText(_columnIndexOfNameOverride)
          }
          _item = SourceEntity(_tmpId,_tmpManifestUrl,_tmpManifestId,_tmpManifestJson,_tmpFetchedAt,_tmpEnabled,_tmpSortOrder,_tmpInstalledAt,_tmpLastError,_tmpLastErrorAt,_tmpNameOverride)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up by primary id; only the first row is read, and null is returned when no row matches.
   */
  public override suspend fun getById(id: Long): SourceEntity? {
    val _sql: String = "SELECT * FROM sources WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound to the single placeholder before step() runs the query.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfManifestUrl: Int = getColumnIndexOrThrow(_stmt, "manifestUrl")
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifestId")
        val _columnIndexOfManifestJson: Int = getColumnIndexOrThrow(_stmt, "manifestJson")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorAt: Int = getColumnIndexOrThrow(_stmt, "lastErrorAt")
        val _columnIndexOfNameOverride: Int = getColumnIndexOrThrow(_stmt, "nameOverride")
        // The result stays null when step() finds no row, for example after the source was
        // deleted.
        val _result: SourceEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpManifestUrl: String
          _tmpManifestUrl = _stmt.getText(_columnIndexOfManifestUrl)
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpManifestJson: String
          _tmpManifestJson = _stmt.getText(_columnIndexOfManifestJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastErrorAt: Long?
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt)
          }
          val _tmpNameOverride: String?
          if (_stmt.isNull(_columnIndexOfNameOverride)) {
            _tmpNameOverride = null
          } else {
            _tmpNameOverride = _stmt.getText(_columnIndexOfNameOverride)
          }
          _result = SourceEntity(_tmpId,_tmpManifestUrl,_tmpManifestId,_tmpManifestJson,_tmpFetchedAt,_tmpEnabled,_tmpSortOrder,_tmpInstalledAt,_tmpLastError,_tmpLastErrorAt,_tmpNameOverride)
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
   * Matches manifestUrl exactly and reads at most one row. The query has no ORDER BY, so if
   * several rows share a URL, the query does not decide which one comes back.
   */
  public override suspend fun getByUrl(url: String): SourceEntity? {
    val _sql: String = "SELECT * FROM sources WHERE manifestUrl = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The URL binds as text, so matching follows SQLite's default text comparison for that
        // column.
        _stmt.bindText(_argIndex, url)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfManifestUrl: Int = getColumnIndexOrThrow(_stmt, "manifestUrl")
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifestId")
        val _columnIndexOfManifestJson: Int = getColumnIndexOrThrow(_stmt, "manifestJson")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorAt: Int = getColumnIndexOrThrow(_stmt, "lastErrorAt")
        val _columnIndexOfNameOverride: Int = getColumnIndexOrThrow(_stmt, "nameOverride")
        val _result: SourceEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpManifestUrl: String
          _tmpManifestUrl = _stmt.getText(_columnIndexOfManifestUrl)
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpManifestJson: String
          _tmpManifestJson = _stmt.getText(_columnIndexOfManifestJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastErrorAt: Long?
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt)
          }
          val _tmpNameOverride: String?
          if (_stmt.isNull(_columnIndexOfNameOverride)) {
            _tmpNameOverride = null
          } else {
            _tmpNameOverride = _stmt.getText(_columnIndexOfNameOverride)
          }
          _result = SourceEntity(_tmpId,_tmpManifestUrl,_tmpManifestId,_tmpManifestJson,_tmpFetchedAt,_tmpEnabled,_tmpSortOrder,_tmpInstalledAt,_tmpLastError,_tmpLastErrorAt,_tmpNameOverride)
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
   * Same single-row lookup as getByUrl, keyed on manifestId; it returns null when nothing matches.
   */
  public override suspend fun getByManifestId(manifestId: String): SourceEntity? {
    val _sql: String = "SELECT * FROM sources WHERE manifestId = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // manifestId is bound as text to the only placeholder.
        _stmt.bindText(_argIndex, manifestId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfManifestUrl: Int = getColumnIndexOrThrow(_stmt, "manifestUrl")
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifestId")
        val _columnIndexOfManifestJson: Int = getColumnIndexOrThrow(_stmt, "manifestJson")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorAt: Int = getColumnIndexOrThrow(_stmt, "lastErrorAt")
        val _columnIndexOfNameOverride: Int = getColumnIndexOrThrow(_stmt, "nameOverride")
        val _result: SourceEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpManifestUrl: String
          _tmpManifestUrl = _stmt.getText(_columnIndexOfManifestUrl)
          val _tmpManifestId: String
          _tmpManifestId = _stmt.getText(_columnIndexOfManifestId)
          val _tmpManifestJson: String
          _tmpManifestJson = _stmt.getText(_columnIndexOfManifestJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastErrorAt: Long?
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt)
          }
          val _tmpNameOverride: String?
          if (_stmt.isNull(_columnIndexOfNameOverride)) {
            _tmpNameOverride = null
          } else {
            _tmpNameOverride = _stmt.getText(_columnIndexOfNameOverride)
          }
          _result = SourceEntity(_tmpId,_tmpManifestUrl,_tmpManifestId,_tmpManifestJson,_tmpFetchedAt,_tmpEnabled,_tmpSortOrder,_tmpInstalledAt,_tmpLastError,_tmpLastErrorAt,_tmpNameOverride)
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
   * Returns the largest sortOrder. For orders 0, 1 and 4 it returns 4; for an empty table MAX
   * gives NULL, and COALESCE turns that into -1.
   */
  public override suspend fun maxOrder(): Int {
    val _sql: String = "SELECT COALESCE(MAX(sortOrder), -1) FROM sources"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate SELECT with no GROUP BY yields exactly one row, so step() returns true here
        // even for an empty table.
        if (_stmt.step()) {
          val _tmp: Int
          // The single unnamed result column is read by index 0, not by name.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every pref row for all sources and re-queries after changes to `catalog_prefs`. There is
   * no ORDER BY, so consumers should not rely on row order.
   */
  public override fun observePrefs(): Flow<List<CatalogPrefEntity>> {
    val _sql: String = "SELECT * FROM catalog_prefs"
    return createFlow(db, false, arrayOf("catalog_prefs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCatalogId: Int = getColumnIndexOrThrow(_stmt, "catalogId")
        val _columnIndexOfShowOnHome: Int = getColumnIndexOrThrow(_stmt, "showOnHome")
        val _columnIndexOfShowInBrowse: Int = getColumnIndexOrThrow(_stmt, "showInBrowse")
        // The list is built fresh for each emission, and an empty table emits an empty list.
        val _result: MutableList<CatalogPrefEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogPrefEntity
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCatalogId: String
          _tmpCatalogId = _stmt.getText(_columnIndexOfCatalogId)
          val _tmpShowOnHome: Boolean
          val _tmp: Int
          // As with enabled, each display flag reads as true for any nonzero stored value.
          _tmp = _stmt.getLong(_columnIndexOfShowOnHome).toInt()
          _tmpShowOnHome = _tmp != 0
          val _tmpShowInBrowse: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfShowInBrowse).toInt()
          _tmpShowInBrowse = _tmp_1 != 0
          _item = CatalogPrefEntity(_tmpSourceId,_tmpType,_tmpCatalogId,_tmpShowOnHome,_tmpShowInBrowse)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the prefs rows whose sourceId matches, as a list that is empty when there are
   * none.
   */
  public override suspend fun getPrefs(sourceId: Long): List<CatalogPrefEntity> {
    val _sql: String = "SELECT * FROM catalog_prefs WHERE sourceId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The source id binds to the single placeholder; the mapping below matches observePrefs.
        _stmt.bindLong(_argIndex, sourceId)
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCatalogId: Int = getColumnIndexOrThrow(_stmt, "catalogId")
        val _columnIndexOfShowOnHome: Int = getColumnIndexOrThrow(_stmt, "showOnHome")
        val _columnIndexOfShowInBrowse: Int = getColumnIndexOrThrow(_stmt, "showInBrowse")
        val _result: MutableList<CatalogPrefEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogPrefEntity
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCatalogId: String
          _tmpCatalogId = _stmt.getText(_columnIndexOfCatalogId)
          val _tmpShowOnHome: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShowOnHome).toInt()
          _tmpShowOnHome = _tmp != 0
          val _tmpShowInBrowse: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfShowInBrowse).toInt()
          _tmpShowInBrowse = _tmp_1 != 0
          _item = CatalogPrefEntity(_tmpSourceId,_tmpType,_tmpCatalogId,_tmpShowOnHome,_tmpShowInBrowse)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the enabled column of one row inside a write transaction. An unknown id changes
   * nothing and raises no error.
   */
  public override suspend fun setEnabled(id: Long, enabled: Boolean) {
    val _sql: String = "UPDATE sources SET enabled = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Stored as 1/0, matching how the adapters write enabled.
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // step() runs the UPDATE; an UPDATE returns no rows, so its result is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets one row's sortOrder without shifting other rows. Equal values are allowed, and readers
   * then order those rows by id.
   */
  public override suspend fun setOrder(id: Long, order: Int) {
    val _sql: String = "UPDATE sources SET sortOrder = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, order.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes lastError and lastErrorAt together in one statement, so they always change at the same
   * moment; passing null for both clears the recorded error.
   */
  public override suspend fun setError(
    id: Long,
    error: String?,
    at: Long?,
  ) {
    val _sql: String = "UPDATE sources SET lastError = ?, lastErrorAt = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each nullable argument binds SQL NULL when it is null and its value otherwise, the same
        // way the entity adapters bind.
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 2
        if (at == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, at)
        }
        _argIndex = 3
        // The id is the third placeholder, after the two SET values.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces only nameOverride; null stores SQL NULL, which the readers return as a null override.
   */
  public override suspend fun setNameOverride(id: Long, name: String?) {
    val _sql: String = "UPDATE sources SET nameOverride = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (name == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, name)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // An unknown id matches no row, so nothing changes.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the `sources` row with this id inside a write transaction; this statement itself does
   * not touch `catalog_prefs`.
   */
  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM sources WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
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
   * Empties `sources` with one statement; observeAll then emits an empty list.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM sources"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes a pref only when sourceId, type and catalogId all match; a partial match leaves the
   * row in place.
   */
  public override suspend fun deletePref(
    sourceId: Long,
    type: String,
    catalogId: String,
  ) {
    val _sql: String = "DELETE FROM catalog_prefs WHERE sourceId = ? AND type = ? AND catalogId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are bound in WHERE-clause order: the id as an integer, then type and
        // catalogId as text.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        _argIndex = 3
        _stmt.bindText(_argIndex, catalogId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converter classes this DAO needs: none, because every column maps directly to
   * Long, Int, String or a 1/0 Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
