/*
 * Room row for the history table; with the default id of 0, the insert auto-generates a key.
 */
package privodex.com.xxtx.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history")
public data class HistoryEntity(
  @PrimaryKey(autoGenerate = true)
  public val id: Long = 0,
  public val timestamp: Long,
  public val sender: String,
  public val content: String,
  public val ruleName: String,
)
