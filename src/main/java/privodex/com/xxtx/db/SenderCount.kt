/*
 * One row of countBySender, giving a sender and how many history rows it has.
 */
package privodex.com.xxtx.db

public data class SenderCount(
  public val sender: String,
  public val cnt: Int,
)
