/*
 * Signs a request: adds the timestamp (seconds), then sign = MD5 (lower-case hex) of the parameters
 * sorted by name as "k1=v1&k2=v2...", followed by "&key=" and the app key. The backend checks it.
 */
package privodex.com.xxtx.net

import java.security.MessageDigest

object SignUtil {
    private const val APP_KEY = "xxtx_app_sign_v1"

    fun buildSignParams(params: MutableMap<String, String>): Map<String, String> {
        params["timestamp"] = (System.currentTimeMillis() / 1000).toString()
        val base = params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        params["sign"] = md5("$base&key=$APP_KEY")
        return params
    }

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
