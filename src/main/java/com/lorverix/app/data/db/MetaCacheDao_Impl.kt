/*
 * Implements MetaCacheDao by running its SQL on Room connections. Each suspend method calls
 * performSuspending with read-only and in-transaction flags, prepares a statement, binds arguments
 * by 1-based position, steps it and closes it in finally or use. Rows become MetaCacheEntity by
 * looking up column indexes by name, so the table's column order does not matter. observeCount
 * instead wraps its query in createFlow tied to meta_cache, so writes through upsert, prune or
 * deleteAll make it run again.
 */
package com.lorverix.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class MetaCacheDao_Impl(
  __db: RoomDatabase,
) : MetaCacheDao {
  private val __db: RoomDatabase

  /**
   * One adapter serves every upsert call and binds the four fields in the column order of its
   * INSERT.
   */
  private val __insertAdapterOfMetaCacheEntity: EntityInsertAdapter<MetaCacheEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMetaCacheEntity = object : EntityInsertAdapter<MetaCacheEntity>() {
      // OR REPLACE removes any row with the same (type, id) before inserting, so upsert overwrites
      // json and fetchedAt instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `meta_cache` (`type`,`id`,`json`,`fetchedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MetaCacheEntity) {
        statement.bindText(1, entity.type)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.json)
        statement.bindLong(4, entity.fetchedAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction: read-only false, transaction true.
   */
  public override suspend fun upsert(entity: MetaCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMetaCacheEntity.insert(_connection, entity)
  }

  public override suspend fun get(
    type: String,
    id: String,
  ): MetaCacheEntity? {
    val _sql: String = "SELECT * FROM meta_cache WHERE type = ? AND id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // Throws if the result lacks a named column, so a schema mismatch surfaces here.
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: MetaCacheEntity?
        if (_stmt.step()) {
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _result = MetaCacheEntity(_tmpType,_tmpId,_tmpJson,_tmpFetchedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<MetaCacheEntity> {
    val _sql: String = "SELECT * FROM meta_cache"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: MutableList<MetaCacheEntity> = mutableListOf()
        // An empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: MetaCacheEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _item = MetaCacheEntity(_tmpType,_tmpId,_tmpJson,_tmpFetchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT count(*) FROM meta_cache"
    // The table list decides which writes invalidate and re-run this query.
    return createFlow(__db, false, arrayOf("meta_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // count(*) always returns one row, and the Long is narrowed to Int.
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
   * Example with fetchedAt values 50, 40, 30, 20, 10 and keep = 2: the subquery skips 50 and 40
   * and returns 30, so only 20 and 10 are deleted and three rows remain. Rows tied at the cutoff
   * stay, so more than keep + 1 rows can survive. If keep reaches the row count, the subquery
   * gives NULL, no comparison is true, and nothing is deleted.
   */
  public override suspend fun prune(keep: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM meta_cache WHERE fetchedAt < (SELECT fetchedAt FROM meta_cache ORDER BY fetchedAt DESC LIMIT 1 OFFSET ?)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, keep.toLong())
      // A DELETE returns no rows, so a single step runs it to completion.
      _stmt.step()
    }
  }

  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM meta_cache"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
