/*
 * Builds the Retrofit service for the backend. The base URL is the system property xxtx.api, so a
 * run or a test points it at this machine; the service is built again when that setting changes.
 */
package privodex.com.xxtx.net

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    private const val DEFAULT_BASE_URL = "https://api.example/"
    private var built: Pair<String, ApiService>? = null

    val service: ApiService
        @Synchronized get() {
            val url = System.getProperty("xxtx.api") ?: DEFAULT_BASE_URL
            built?.let { if (it.first == url) return it.second }
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val s = Retrofit.Builder().baseUrl(url).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService::class.java)
            built = url to s
            return s
        }
}
