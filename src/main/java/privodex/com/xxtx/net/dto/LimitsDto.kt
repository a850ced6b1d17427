package privodex.com.xxtx.net.dto

import com.google.gson.annotations.SerializedName

/**
 * 用户额度限制。
 * 字段名直接对齐后端 json tag。
 */
data class LimitsDto(
    @SerializedName("max_groups")
    val maxGroups: Int = 1,

    @SerializedName("max_keywords")
    val maxKeywords: Int = 1,

    @SerializedName("max_persons")
    val maxPersons: Int = 1,

    @SerializedName("max_mutes")
    val maxMutes: Int = 1,

    @SerializedName("save_keywords")
    val saveKeywords: Int = 100,

    @SerializedName("save_persons")
    val savePersons: Int = 100,

    @SerializedName("save_mutes")
    val saveMutes: Int = 100
)
