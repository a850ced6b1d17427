/*
 * Shows a full-screen splash image with a skip label that counts down from three seconds and then
 * opens MainActivity. The countdown runs on a main-thread Handler while the image is refreshed on
 * an IO coroutine. Both the countdown and a tap on the label end in jumpToMain, whose jumped flag
 * makes the navigation happen only once and also keeps a late image from being shown. The image is
 * cached as a file in the cache directory and downloaded again only when that file is missing or
 * older than five minutes. Until a cached image is shown, or when anything fails, the bundled
 * default drawable stays visible.
 */
package privodex.com.xxtx.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import privodex.com.xxtx.R
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class SplashActivity : AppCompatActivity() {

    private lateinit var ivAd: ImageView
    private lateinit var tvSkip: TextView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left on the skip label; each one-second tick lowers it by one, and navigation
     * happens when it reaches zero.
     */
    private var timeLeft = 3
    /**
     * Set once by jumpToMain; it stops a second navigation and keeps later ticks or image loads
     * from acting on the closing screen.
     */
    private var jumped = false

    private val adUrl = "https://ads.example/splash/kp.png"
    /**
     * Background scope for the download and the file decoding; OkHttp's execute call blocks, so it
     * has to run off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // 创建不带 Interceptor 的 Client
    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val container = FrameLayout(this)

        ivAd = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setImageResource(R.drawable.kp_default)
        }
        container.addView(ivAd)

        tvSkip = TextView(this).apply {
            text = "跳过 ${timeLeft}s"
            textSize = 14f
            setTextColor(Color.WHITE)
            setPadding(30, 15, 30, 15)
            setBackgroundColor(0x80000000.toInt())
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = 80
                rightMargin = 40
            }
            setOnClickListener { jumpToMain() }
        }
        container.addView(tvSkip)

        setContentView(container)

        loadSplashImage()
        startCountdown()
    }

    private fun startCountdown() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (jumped) return
                // Starting from 3, the ticks at one, two and three seconds give 2, 1 and 0, so the
                // label shows 2s, then 1s, and the third tick navigates.
                timeLeft--
                if (timeLeft <= 0) jumpToMain()
                else {
                    tvSkip.text = "跳过 ${timeLeft}s"
                    handler.postDelayed(this, 1000)
                }
            }
        }, 1000)
    }

    private fun jumpToMain() {
        if (jumped) return
        jumped = true
        // Clearing all pending posts stops any queued countdown tick from running once navigation
        // has started.
        handler.removeCallbacksAndMessages(null)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        // Passing zero for both animations right after finish makes the switch to the main screen
        // happen without a transition.
        overridePendingTransition(0, 0)
    }

    private fun loadSplashImage() {
        val cacheFile = File(cacheDir, "kp_cache.png")

        scope.launch {
            try {
                // 5 * 60 * 1000 is 300000 ms, so a file last modified more than five minutes ago
                // counts as stale.
                val isExpired = !cacheFile.exists() ||
                        System.currentTimeMillis() - cacheFile.lastModified() > 5 * 60 * 1000
                Log.d("SplashLog", "是否过期需要下载: $isExpired, 本地缓存文件是否存在: ${cacheFile.exists()}")

                if (isExpired) {
                    // Adding the current time to the query string makes every request URL
                    // different.
                    val finalUrl = "$adUrl?t=${System.currentTimeMillis()}"
                    val request = Request.Builder().url(finalUrl).build()

                    Log.d("SplashLog", "开始请求网络图片: $finalUrl")
                    client.newCall(request).execute().use { response ->
                        Log.d("SplashLog", "服务器返回码: ${response.code}")
                        if (response.isSuccessful) {
                            response.body?.let { body ->
                                FileOutputStream(cacheFile).use { out ->
                                    body.byteStream().copyTo(out)
                                }
                                // Stamping the file with the current time starts a new five-minute
                                // freshness window.
                                cacheFile.setLastModified(System.currentTimeMillis())
                                Log.d("SplashLog", "下载成功，文件大小: ${cacheFile.length()}")
                            }
                        } else {
                            Log.e("SplashLog", "下载失败，状态码不对: ${response.code}")
                        }
                    }
                }

                // This check runs whether or not a download happened, so an older cached file is
                // still shown when the server answers with a non-success code.
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    Log.d("SplashLog", "直接读取文件并显示")
                    val bitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)

                    runOnUiThread {
                        // The jumped check skips setting the image once navigation has begun.
                        if (!jumped && bitmap != null) {
                            ivAd.setImageBitmap(bitmap)
                            Log.d("SplashLog", "Bitmap 渲染成功")
                        } else {
                            Log.e("SplashLog", "Bitmap 解析失败，可能文件损坏")
                        }
                    }
                }
            } catch (e: Exception) {
                // 记录异常栈
                Log.e("SplashLog", "网络请求或渲染发生异常: ${e.message}", e)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing pending callbacks here stops the countdown when the activity is destroyed
        // without going through jumpToMain.
        handler.removeCallbacksAndMessages(null)
    }
}
