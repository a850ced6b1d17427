/*
 * Reminder history queries; HistoryDao_Impl carries the same SQL.
 */
package privodex.com.xxtx.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface HistoryDao {
    @Insert
    suspend fun insert(entity: HistoryEntity)

    @Query("SELECT * FROM history ORDER BY timestamp DESC LIMIT 1000")
    suspend fun getAll(): List<HistoryEntity>

    @Query("SELECT * FROM history WHERE sender LIKE '%' || :keyword || '%' OR content LIKE '%' || :keyword || '%' ORDER BY timestamp DESC LIMIT 1000")
    suspend fun search(keyword: String): List<HistoryEntity>

    @Query("SELECT sender, COUNT(*) as cnt FROM history GROUP BY sender ORDER BY cnt DESC")
    suspend fun countBySender(): List<SenderCount>

    @Query("DELETE FROM history WHERE timestamp < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long)

    @Query("DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY timestamp DESC LIMIT 1000)")
    suspend fun trimToLatest1000()
}
