package privodex.com.xxtx.net.dto

import com.google.gson.annotations.SerializedName

/** 用户资料 */
data class ProfileDto(
    @SerializedName("user_id")
    val userId: Int = 0,

    val phone: String = "",

    @SerializedName("level_id")
    val levelId: Int = 1,

    @SerializedName("level_name")
    val levelName: String = "试用",

    @SerializedName("is_trial")
    val isTrial: Int = 1,

    val expired: Int = 0,

    @SerializedName("expire_at")
    val expireAt: Long = 0L,

    val limits: LimitsDto = LimitsDto()
)
