package privodex.com.xxtx.net.dto

/** 只含 id 字段的响应数据 */
data class IdResp(
    val id: Int = 0
)
