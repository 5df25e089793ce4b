package com.lorverix.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ConvertSecondaryConstructorToPrimary", "UNUSED_ANONYMOUS_PARAMETER", "REDUNDANT_CALL_OF_CONVERSION_METHOD", "RedundantVisibilityModifier", "RemoveRedundantBackticks", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class RecentSearchDao_Impl(
  __db: RoomDatabase,
) : RecentSearchDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRecentSearchEntity: EntityInsertAdapter<RecentSearchEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRecentSearchEntity = object : EntityInsertAdapter<RecentSearchEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recent_searches` (`text`,`searchedAt`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecentSearchEntity) {
        statement.bindText(1, entity.text)
        statement.bindLong(2, entity.searchedAt)
      }
    }
  }

  public override suspend fun upsert(entity: RecentSearchEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecentSearchEntity.insert(_connection, entity)
  }

  public override fun observe(limit: Int): Flow<List<RecentSearchEntity>> {
    val _sql: String = "SELECT * FROM recent_searches ORDER BY searchedAt DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("recent_searches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSearchedAt: Int = getColumnIndexOrThrow(_stmt, "searchedAt")
        val _result: MutableList<RecentSearchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecentSearchEntity
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSearchedAt: Long
          _tmpSearchedAt = _stmt.getLong(_columnIndexOfSearchedAt)
          _item = RecentSearchEntity(_tmpText,_tmpSearchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(text: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recent_searches WHERE text = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, text)
      _stmt.step()
    }
  }

  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recent_searches"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun trim(keep: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recent_searches WHERE text NOT IN (SELECT text FROM recent_searches ORDER BY searchedAt DESC LIMIT ?)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, keep.toLong())
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
