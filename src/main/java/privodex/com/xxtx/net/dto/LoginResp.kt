package privodex.com.xxtx.net.dto

/** 登录响应 */
data class LoginResp(
    val token: String = "",
    val profile: ProfileDto = ProfileDto(),
    val rules: List<RuleDto> = emptyList()
)
