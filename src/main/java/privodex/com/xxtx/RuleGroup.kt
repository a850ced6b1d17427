/*
 * One reminder rule group: what to match (keywords, persons or group names), what to mute, when it
 * is active and how to notify. ReminderConfig stores these as JSON; the server keeps them as RuleDto.
 */
package privodex.com.xxtx

data class RuleGroup(
    val id: Int = 0,
    val name: String = "默认",
    val keywords: List<String> = emptyList(),
    val persons: List<String> = emptyList(),
    val enabled: Boolean = true,
    val matchMode: String = "contains",
    val startHour: Int = 0,
    val endHour: Int = 24,
    val muteList: List<String> = emptyList(),
    val notifyMode: Int = 15,
    val suppressRepeat: Boolean = true,
    val ringtoneUri: String = ""
)
