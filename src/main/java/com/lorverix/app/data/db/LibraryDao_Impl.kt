/*
 * Maps the library table to and from LibraryEntity through fixed SQL run on Room connections.
 * Writes go through performSuspending as non-read-only transactions, one-shot reads use a
 * read-only connection without a transaction, and the two observe methods wrap their query in
 * createFlow keyed on the library table so the query runs again after writes to it. One insert
 * adapter is built in init and reused by every upsert. Each read finds column indices by name,
 * steps through rows, turns SQL NULL into Kotlin null for the three nullable columns, and closes
 * the statement even when reading throws.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class LibraryDao_Impl(
  __db: RoomDatabase,
) : LibraryDao {
  /**
   * Every operation opens its connection through this database; it is set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Its SQL and bind order must stay in step with the LibraryEntity columns.
   */
  private val __insertAdapterOfLibraryEntity: EntityInsertAdapter<LibraryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLibraryEntity = object : EntityInsertAdapter<LibraryEntity>() {
      // INSERT OR REPLACE deletes any row with the same (type, id) and inserts the new one, so
      // every column, addedAt included, takes the new entity's value.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `library` (`type`,`id`,`name`,`poster`,`background`,`year`,`genres`,`addedAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column order in createQuery: type binds to 1 and
      // addedAt to 8, so reordering one side alone stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: LibraryEntity) {
        statement.bindText(1, entity.type)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.name)
        // Nullable fields need an explicit bindNull; a null poster binds NULL at index 4 instead
        // of text.
        val _tmpPoster: String? = entity.poster
        if (_tmpPoster == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPoster)
        }
        val _tmpBackground: String? = entity.background
        if (_tmpBackground == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpBackground)
        }
        val _tmpYear: String? = entity.year
        if (_tmpYear == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpYear)
        }
        // genres is non-null, so it is bound as text without a null check.
        statement.bindText(7, entity.genres)
        statement.bindLong(8, entity.addedAt)
      }
    }
  }

  /**
   * The arguments mean a writable connection (false) and a wrapping transaction (true).
   */
  public override suspend fun upsert(entity: LibraryEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfLibraryEntity.insert(_connection, entity)
  }

  public override fun observeAll(): Flow<List<LibraryEntity>> {
    val _sql: String = "SELECT * FROM library ORDER BY addedAt DESC"
    // No transaction is used, and naming the library table makes the Flow run this whole block
    // again and emit a fresh list after each change to that table.
    return createFlow(__db, false, arrayOf("library")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once per run, before stepping, and this throws if the
        // result lacks the column.
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackground: Int = getColumnIndexOrThrow(_stmt, "background")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<LibraryEntity> = mutableListOf()
        // step() returns false after the last row, so an empty table yields an empty list, not
        // null.
        while (_stmt.step()) {
          val _item: LibraryEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          // A NULL poster, background or year is checked with isNull first and becomes null
          // instead of being read as text.
          val _tmpPoster: String?
          if (_stmt.isNull(_columnIndexOfPoster)) {
            _tmpPoster = null
          } else {
            _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          }
          val _tmpBackground: String?
          if (_stmt.isNull(_columnIndexOfBackground)) {
            _tmpBackground = null
          } else {
            _tmpBackground = _stmt.getText(_columnIndexOfBackground)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          // Arguments are positional and must match LibraryEntity's parameter order.
          _item = LibraryEntity(_tmpType,_tmpId,_tmpName,_tmpPoster,_tmpBackground,_tmpYear,_tmpGenres,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement whether the loop finishes or throws.
        _stmt.close()
      }
    }
  }

  public override fun observeContains(type: String, id: String): Flow<Boolean> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM library WHERE type = ? AND id = ?)"
    // Same table list as observeAll, so the flag is recomputed after each change to library.
    return createFlow(__db, false, arrayOf("library")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        // EXISTS yields one row holding 0 or 1; a stored pair reads 1 and maps to true.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // Reached only if step() finds no row, and then treated as not present.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(type: String, id: String): LibraryEntity? {
    val _sql: String = "SELECT * FROM library WHERE type = ? AND id = ?"
    // Read-only connection with no transaction; the (type, id) key lets at most one row match, so
    // one step is enough.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackground: Int = getColumnIndexOrThrow(_stmt, "background")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: LibraryEntity?
        if (_stmt.step()) {
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPoster: String?
          if (_stmt.isNull(_columnIndexOfPoster)) {
            _tmpPoster = null
          } else {
            _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          }
          val _tmpBackground: String?
          if (_stmt.isNull(_columnIndexOfBackground)) {
            _tmpBackground = null
          } else {
            _tmpBackground = _stmt.getText(_columnIndexOfBackground)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _result = LibraryEntity(_tmpType,_tmpId,_tmpName,_tmpPoster,_tmpBackground,_tmpYear,_tmpGenres,_tmpAddedAt)
        } else {
          // No matching row leaves step() false, so the caller gets null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<LibraryEntity> {
    val _sql: String = "SELECT * FROM library"
    // Unlike observeAll there is no ORDER BY, so rows come back in whatever order SQLite returns.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfBackground: Int = getColumnIndexOrThrow(_stmt, "background")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<LibraryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LibraryEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPoster: String?
          if (_stmt.isNull(_columnIndexOfPoster)) {
            _tmpPoster = null
          } else {
            _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          }
          val _tmpBackground: String?
          if (_stmt.isNull(_columnIndexOfBackground)) {
            _tmpBackground = null
          } else {
            _tmpBackground = _stmt.getText(_columnIndexOfBackground)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = LibraryEntity(_tmpType,_tmpId,_tmpName,_tmpPoster,_tmpBackground,_tmpYear,_tmpGenres,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the exact (type, id) pair; a missing pair deletes nothing and raises no error.
   */
  public override suspend fun delete(type: String, id: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM library WHERE type = ? AND id = ?"
    // use closes the statement after the single step, even if it throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, type)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Matches id alone, so rows sharing that id under different types are all removed.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM library WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Removes every row with one statement inside a write transaction.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM library"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because every column is stored as plain text or a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
