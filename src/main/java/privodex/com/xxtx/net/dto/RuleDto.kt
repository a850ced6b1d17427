package privodex.com.xxtx.net.dto

import com.google.gson.annotations.SerializedName

/**
 * 规则 DTO
 */
data class RuleDto(
    val id: Int = 0,
    val name: String = "默认",
    val keywords: List<String> = emptyList(),
    val persons: List<String> = emptyList(),
    @SerializedName("muteList") val muteList: List<String> = emptyList(),
    @SerializedName("startHour") val startHour: Int = 0,
    @SerializedName("endHour") val endHour: Int = 24,
    @SerializedName("notifyMode") val notifyMode: Int = 15,
    @SerializedName("suppressRepeat") val suppressRepeat: Boolean = true,
    @SerializedName("ringtoneUri") val ringtoneUri: String = "",
    val enabled: Boolean = true
)
