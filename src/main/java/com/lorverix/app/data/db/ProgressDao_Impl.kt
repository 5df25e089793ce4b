/*
 * Implements ProgressDao over a Room database, keeping per-episode playback progress in the
 * `progress` table and dismissed entries in `dismissed_continue`. Writes go through two insert
 * adapters built once in the init blocks. Each adapter binds an entity's fields to an INSERT OR
 * REPLACE statement, so a row that clashes on a unique or primary key replaces the old row instead
 * of failing. Reads prepare a SELECT on a connection supplied by performSuspending or createFlow,
 * find column indexes by name, turn each stepped row into an entity and close the statement in
 * finally. The observe methods return Flows that re-run their query when their table changes; the
 * suspend methods run once per call.
 */
package com.lorverix.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "REDUNDANT_NULLABLE_EXCLAMATION_MARK")
public class ProgressDao_Impl(
  __db: RoomDatabase,
) : ProgressDao {
  /**
   * Every method passes this database to performSuspending or createFlow, which supply the
   * connection that the statements are prepared on.
   */
  private val __db: RoomDatabase

  /**
   * Built once in the init block below and reused by upsert and upsertAll, so the INSERT text is
   * not rebuilt on every write.
   */
  private val __insertAdapterOfProgressEntity: EntityInsertAdapter<ProgressEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProgressEntity = object : EntityInsertAdapter<ProgressEntity>() {
      // The ten placeholders are filled by position in bind below: type is 1, titleId is 2, and so
      // on up to streamHint at 10. If a column is added or reordered here, the bind indexes must
      // change with it.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `progress` (`type`,`titleId`,`season`,`episode`,`videoId`,`positionMs`,`durationMs`,`watched`,`updatedAt`,`streamHint`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProgressEntity) {
        statement.bindText(1, entity.type)
        statement.bindText(2, entity.titleId)
        statement.bindLong(3, entity.season.toLong())
        statement.bindLong(4, entity.episode.toLong())
        statement.bindText(5, entity.videoId)
        statement.bindLong(6, entity.positionMs)
        statement.bindLong(7, entity.durationMs)
        // The Boolean is stored as an integer, 1 or 0. The readers decode it with `!= 0`, so any
        // nonzero stored value reads back as true.
        val _tmp: Int = if (entity.watched) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.updatedAt)
        val _tmpStreamHint: String? = entity.streamHint
        // streamHint is the only nullable column. A null is bound explicitly with bindNull so that
        // SQL NULL is stored, and bindText only ever receives a non-null string.
        if (_tmpStreamHint == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpStreamHint)
        }
      }
    }
  }

  /**
   * Writes DismissedEntity rows for upsertDismissed. Because the statement is INSERT OR REPLACE,
   * dismissing the same entry again overwrites its row with the new dismissedAt.
   */
  private val __insertAdapterOfDismissedEntity: EntityInsertAdapter<DismissedEntity>
  init {
    this.__insertAdapterOfDismissedEntity = object : EntityInsertAdapter<DismissedEntity>() {
      // The three placeholders are bound in this column order by bind below: type, titleId,
      // dismissedAt.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `dismissed_continue` (`type`,`titleId`,`dismissedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DismissedEntity) {
        statement.bindText(1, entity.type)
        statement.bindText(2, entity.titleId)
        statement.bindLong(3, entity.dismissedAt)
      }
    }
  }

  /**
   * The arguments false and true ask for a writable connection inside a transaction, so the single
   * insert either commits whole or not at all.
   */
  public override suspend fun upsert(entity: ProgressEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfProgressEntity.insert(_connection, entity)
  }

  /**
   * All rows go through one transaction, which writes a batch in one commit. An empty list inserts
   * nothing. If a row throws, the exception leaves the transaction, and rows written earlier in
   * this call are not committed.
   */
  public override suspend fun upsertAll(entities: List<ProgressEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfProgressEntity.insert(_connection, entities)
  }

  /**
   * Writes or replaces one dismissed entry through the dismissed adapter, inside its own write
   * transaction.
   */
  public override suspend fun upsertDismissed(entity: DismissedEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfDismissedEntity.insert(_connection, entity)
  }

  /**
   * Runs once on a read-only connection with no transaction, and returns every progress row as a
   * new list.
   */
  public override suspend fun getAll(): List<ProgressEntity> {
    val _sql: String = "SELECT * FROM progress"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name and not by position, so the order of `SELECT *` columns does
        // not matter. A missing column throws before any row is read.
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitleId: Int = getColumnIndexOrThrow(_stmt, "titleId")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfWatched: Int = getColumnIndexOrThrow(_stmt, "watched")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfStreamHint: Int = getColumnIndexOrThrow(_stmt, "streamHint")
        val _result: MutableList<ProgressEntity> = mutableListOf()
        // step returns true for each row and false after the last one. An empty table returns an
        // empty list, never null.
        while (_stmt.step()) {
          val _item: ProgressEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitleId: String
          _tmpTitleId = _stmt.getText(_columnIndexOfTitleId)
          val _tmpSeason: Int
          // The column is read as a Long and narrowed with toInt. toInt keeps only the low 32
          // bits, so only values in Int range come back unchanged.
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: Int
          _tmpEpisode = _stmt.getLong(_columnIndexOfEpisode).toInt()
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWatched).toInt()
          _tmpWatched = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStreamHint: String?
          if (_stmt.isNull(_columnIndexOfStreamHint)) {
            _tmpStreamHint = null
          } else {
            _tmpStreamHint = _stmt.getText(_columnIndexOfStreamHint)
          }
          _item =
              ProgressEntity(_tmpType,_tmpTitleId,_tmpSeason,_tmpEpisode,_tmpVideoId,_tmpPositionMs,_tmpDurationMs,_tmpWatched,_tmpUpdatedAt,_tmpStreamHint)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a cold Flow. It runs the query when collected and again each time the `progress` table
   * is marked changed, for example by upsert or any delete, and each time it emits a fresh full
   * list.
   */
  public override fun observeAll(): Flow<List<ProgressEntity>> {
    val _sql: String = "SELECT * FROM progress"
    // The false argument runs the query outside a transaction. arrayOf("progress") is the only
    // table watched, so writes to dismissed_continue do not re-run this query.
    return createFlow(__db, false, arrayOf("progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitleId: Int = getColumnIndexOrThrow(_stmt, "titleId")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfWatched: Int = getColumnIndexOrThrow(_stmt, "watched")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfStreamHint: Int = getColumnIndexOrThrow(_stmt, "streamHint")
        val _result: MutableList<ProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProgressEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitleId: String
          _tmpTitleId = _stmt.getText(_columnIndexOfTitleId)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: Int
          _tmpEpisode = _stmt.getLong(_columnIndexOfEpisode).toInt()
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWatched).toInt()
          _tmpWatched = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStreamHint: String?
          if (_stmt.isNull(_columnIndexOfStreamHint)) {
            _tmpStreamHint = null
          } else {
            _tmpStreamHint = _stmt.getText(_columnIndexOfStreamHint)
          }
          _item =
              ProgressEntity(_tmpType,_tmpTitleId,_tmpSeason,_tmpEpisode,_tmpVideoId,_tmpPositionMs,_tmpDurationMs,_tmpWatched,_tmpUpdatedAt,_tmpStreamHint)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as observeAll, but the WHERE clause keeps only rows whose type and titleId both
   * match. Any write to `progress` re-runs it, even one for another title.
   */
  public override fun observeForTitle(type: String, titleId: String): Flow<List<ProgressEntity>> {
    val _sql: String = "SELECT * FROM progress WHERE type = ? AND titleId = ?"
    return createFlow(__db, false, arrayOf("progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are bound by position to the two `?` marks in order. They are bound again on
        // every re-run, because the block runs anew each time.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, titleId)
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitleId: Int = getColumnIndexOrThrow(_stmt, "titleId")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfWatched: Int = getColumnIndexOrThrow(_stmt, "watched")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfStreamHint: Int = getColumnIndexOrThrow(_stmt, "streamHint")
        val _result: MutableList<ProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProgressEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitleId: String
          _tmpTitleId = _stmt.getText(_columnIndexOfTitleId)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: Int
          _tmpEpisode = _stmt.getLong(_columnIndexOfEpisode).toInt()
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWatched).toInt()
          _tmpWatched = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStreamHint: String?
          if (_stmt.isNull(_columnIndexOfStreamHint)) {
            _tmpStreamHint = null
          } else {
            _tmpStreamHint = _stmt.getText(_columnIndexOfStreamHint)
          }
          _item =
              ProgressEntity(_tmpType,_tmpTitleId,_tmpSeason,_tmpEpisode,_tmpVideoId,_tmpPositionMs,_tmpDurationMs,_tmpWatched,_tmpUpdatedAt,_tmpStreamHint)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up the progress of one episode by its four key values, on a read-only connection.
   * Returns null when no row matches.
   */
  public override suspend fun get(
    type: String,
    titleId: String,
    season: Int,
    episode: Int,
  ): ProgressEntity? {
    val _sql: String =
        "SELECT * FROM progress WHERE type = ? AND titleId = ? AND season = ? AND episode = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, titleId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, season.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, episode.toLong())
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitleId: Int = getColumnIndexOrThrow(_stmt, "titleId")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfWatched: Int = getColumnIndexOrThrow(_stmt, "watched")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfStreamHint: Int = getColumnIndexOrThrow(_stmt, "streamHint")
        val _result: ProgressEntity?
        if (_stmt.step()) {
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitleId: String
          _tmpTitleId = _stmt.getText(_columnIndexOfTitleId)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: Int
          _tmpEpisode = _stmt.getLong(_columnIndexOfEpisode).toInt()
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWatched).toInt()
          _tmpWatched = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStreamHint: String?
          if (_stmt.isNull(_columnIndexOfStreamHint)) {
            _tmpStreamHint = null
          } else {
            _tmpStreamHint = _stmt.getText(_columnIndexOfStreamHint)
          }
          _result =
              ProgressEntity(_tmpType,_tmpTitleId,_tmpSeason,_tmpEpisode,_tmpVideoId,_tmpPositionMs,_tmpDurationMs,_tmpWatched,_tmpUpdatedAt,_tmpStreamHint)
        } else {
          // No matching row gives null, not an exception, so callers must handle null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of observeForTitle: it returns the current rows for the title once instead of
   * a Flow that updates.
   */
  public override suspend fun getForTitle(type: String, titleId: String): List<ProgressEntity> {
    val _sql: String = "SELECT * FROM progress WHERE type = ? AND titleId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, titleId)
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitleId: Int = getColumnIndexOrThrow(_stmt, "titleId")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfEpisode: Int = getColumnIndexOrThrow(_stmt, "episode")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfWatched: Int = getColumnIndexOrThrow(_stmt, "watched")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfStreamHint: Int = getColumnIndexOrThrow(_stmt, "streamHint")
        // Filled row by row. If the title has no progress rows, the method returns this empty
        // list.
        val _result: MutableList<ProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProgressEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitleId: String
          _tmpTitleId = _stmt.getText(_columnIndexOfTitleId)
          val _tmpSeason: Int
          _tmpSeason = _stmt.getLong(_columnIndexOfSeason).toInt()
          val _tmpEpisode: Int
          _tmpEpisode = _stmt.getLong(_columnIndexOfEpisode).toInt()
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWatched).toInt()
          _tmpWatched = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStreamHint: String?
          if (_stmt.isNull(_columnIndexOfStreamHint)) {
            _tmpStreamHint = null
          } else {
            _tmpStreamHint = _stmt.getText(_columnIndexOfStreamHint)
          }
          _item =
              ProgressEntity(_tmpType,_tmpTitleId,_tmpSeason,_tmpEpisode,_tmpVideoId,_tmpPositionMs,_tmpDurationMs,_tmpWatched,_tmpUpdatedAt,_tmpStreamHint)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every dismissed entry and re-emits when `dismissed_continue` changes, for example
   * through upsertDismissed or deleteAllDismissed. Only that table is watched, so progress writes
   * do not trigger it.
   */
  public override fun observeDismissed(): Flow<List<DismissedEntity>> {
    val _sql: String = "SELECT * FROM dismissed_continue"
    return createFlow(__db, false, arrayOf("dismissed_continue")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitleId: Int = getColumnIndexOrThrow(_stmt, "titleId")
        val _columnIndexOfDismissedAt: Int = getColumnIndexOrThrow(_stmt, "dismissedAt")
        val _result: MutableList<DismissedEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DismissedEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitleId: String
          _tmpTitleId = _stmt.getText(_columnIndexOfTitleId)
          val _tmpDismissedAt: Long
          _tmpDismissedAt = _stmt.getLong(_columnIndexOfDismissedAt)
          // The constructor takes the values in position order: type, titleId, dismissedAt.
          _item = DismissedEntity(_tmpType,_tmpTitleId,_tmpDismissedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the progress row of one episode, matched on all four key values, inside a write
   * transaction. If no row matches, nothing changes and nothing is reported.
   */
  public override suspend fun delete(
    type: String,
    titleId: String,
    season: Int,
    episode: Int,
  ): Unit {
    val _sql: String =
        "DELETE FROM progress WHERE type = ? AND titleId = ? AND season = ? AND episode = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, titleId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, season.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, episode.toLong())
        // A single step runs the DELETE. The result is ignored because a DELETE returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every progress row for the title, across all seasons and episodes. Rows in
   * dismissed_continue are left alone.
   */
  public override suspend fun deleteTitle(type: String, titleId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM progress WHERE type = ? AND titleId = ?"
    // use closes the statement when the block ends or throws, just as the try/finally blocks above
    // do.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, type)
      _argIndex = 2
      _stmt.bindText(_argIndex, titleId)
      _stmt.step()
    }
  }

  /**
   * Clears all of `progress` in one write transaction. Dismissed entries stay and need
   * deleteAllDismissed. Observers of `progress` then re-emit an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM progress"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Clears only `dismissed_continue`, so observeDismissed re-emits an empty list and progress rows
   * are untouched.
   */
  public override suspend fun deleteAllDismissed(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM dismissed_continue"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * The list of type converters is empty because every column maps straight to String, Int, Long
   * or Boolean in the bind and read code above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
