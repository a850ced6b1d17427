/*
 * Implements HistoryDao over a Room database, with every query run through performSuspending on
 * the shared __db. Reads are opened read-only without a transaction, and writes run inside a
 * transaction. Each read prepares its SQL and steps through the rows one at a time. It maps each
 * row into a HistoryEntity or a SenderCount and closes the statement in a finally block. The list
 * reads return at most 1000 rows, newest first, and deleteOlderThan and trimToLatest1000 keep the
 * table bounded.
 */
package privodex.com.xxtx.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ANNOTATION_TARGETS_NON_EXISTENT_ACCESSOR")
public class HistoryDao_Impl(
  __db: RoomDatabase,
) : HistoryDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfHistoryEntity: EntityInsertAdapter<HistoryEntity> = object :
      EntityInsertAdapter<HistoryEntity>() {
    // nullif turns an id of 0 into NULL, so SQLite assigns a new rowid; any other id is stored as
    // given, and OR ABORT makes the insert fail if that id already exists.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `history` (`id`,`timestamp`,`sender`,`content`,`ruleName`) VALUES (nullif(?, 0),?,?,?,?)"

    // The bind indexes 1 to 5 must follow the column order in createQuery, because the values are
    // matched by position.
    protected override fun bind(statement: SQLiteStatement, entity: HistoryEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.timestamp)
      statement.bindText(3, entity.sender)
      statement.bindText(4, entity.content)
      statement.bindText(5, entity.ruleName)
    }
  }

  /**
   * The arguments false and true mark this call as a write that runs inside a transaction.
   */
  public override suspend fun insert(entity: HistoryEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfHistoryEntity.insert(_connection, entity)
  }

  public override suspend fun getAll(): List<HistoryEntity> {
    val _sql: String = "SELECT * FROM history ORDER BY timestamp DESC LIMIT 1000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once, before the loop, because SELECT * gives no fixed
        // column order; the lookup throws if a column is missing.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfRuleName: Int = getColumnIndexOrThrow(_stmt, "ruleName")
        val _result: MutableList<HistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpRuleName: String
          _tmpRuleName = _stmt.getText(_columnIndexOfRuleName)
          _item = HistoryEntity(_tmpId,_tmpTimestamp,_tmpSender,_tmpContent,_tmpRuleName)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun search(keyword: String): List<HistoryEntity> {
    // The keyword is wrapped in % on both sides, so any substring of sender or content matches.
    // The keyword's own % or _ characters still act as wildcards, and an empty keyword matches
    // every row.
    val _sql: String =
        "SELECT * FROM history WHERE sender LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%' ORDER BY timestamp DESC LIMIT 1000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same keyword fills both placeholders, one for sender and one for content.
        _stmt.bindText(_argIndex, keyword)
        _argIndex = 2
        _stmt.bindText(_argIndex, keyword)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfRuleName: Int = getColumnIndexOrThrow(_stmt, "ruleName")
        val _result: MutableList<HistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpRuleName: String
          _tmpRuleName = _stmt.getText(_columnIndexOfRuleName)
          _item = HistoryEntity(_tmpId,_tmpTimestamp,_tmpSender,_tmpContent,_tmpRuleName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countBySender(): List<SenderCount> {
    // There is no LIMIT here, so one row comes back per distinct sender, with the most frequent
    // sender first.
    val _sql: String = "SELECT sender, COUNT(*) as cnt FROM history GROUP BY sender ORDER BY cnt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<SenderCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: SenderCount
          val _tmpSender: String
          // Columns are read by position, 0 for sender and 1 for cnt, in the order of the SELECT
          // list.
          _tmpSender = _stmt.getText(0)
          val _tmpCnt: Int
          // The count is read as a Long and narrowed to Int.
          _tmpCnt = _stmt.getLong(1).toInt()
          _item = SenderCount(_tmpSender,_tmpCnt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The comparison is strict: with a cutoff of 1000, a row with timestamp 999 is deleted and one
   * with 1000 is kept.
   */
  public override suspend fun deleteOlderThan(cutoff: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM history WHERE timestamp < ?"
    // use closes the statement after the single step that runs the DELETE.
    _connection.prepare(_sql).use { _stmt ->
      val _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cutoff)
      _stmt.step()
    }
  }

  // Keeps only the 1000 most recent rows
  public override suspend fun trimToLatest1000(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY timestamp DESC LIMIT 1000)"
    // With 1200 rows, the 200 with the oldest timestamps are removed; with 1000 rows or fewer,
    // nothing is removed.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column is a Long or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
