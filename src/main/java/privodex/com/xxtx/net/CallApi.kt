/*
 * Runs one backend call: success only when the response has code 0 and data; otherwise a failure
 * whose message is the server's msg. A network or HTTP error is a failure too.
 */
package privodex.com.xxtx.net

import privodex.com.xxtx.net.dto.ApiResp
import kotlin.coroutines.cancellation.CancellationException

suspend fun <T> callApi(block: suspend () -> ApiResp<T>): Result<T> = try {
    val resp = block()
    val data = resp.data
    if (resp.code == 0 && data != null) Result.success(data)
    else Result.failure(Exception(resp.msg.ifEmpty { "请求失败（${resp.code}）" }))
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(Exception("网络错误：${e.message}", e))
}
