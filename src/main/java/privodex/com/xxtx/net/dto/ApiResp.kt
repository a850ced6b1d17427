package privodex.com.xxtx.net.dto

/** 后端统一响应包装 */
data class ApiResp<T>(
    val code: Int = -1,
    val msg: String = "",
    val data: T? = null,
)
