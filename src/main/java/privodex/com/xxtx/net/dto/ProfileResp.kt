package privodex.com.xxtx.net.dto

/** 包含用户资料的响应数据 */
data class ProfileResp(
    val profile: ProfileDto = ProfileDto()
)
