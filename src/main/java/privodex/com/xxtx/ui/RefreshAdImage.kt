/*
 * Shows an ad image in adImage from a cached file, downloading a fresh copy through adClient when
 * the file is missing or older than five minutes. The blocking download, the file write and the
 * decode all run in the caller's context, and only the ImageView updates switch to the main
 * dispatcher. A failed decode or any exception ends with the bundled default drawable.
 */
package privodex.com.xxtx.ui

import android.graphics.BitmapFactory
import privodex.com.xxtx.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/**
 * 刷新/加载广告图缓存
 * - 如果本地已有缓存且距上次修改不超过5分钟, 直接显示; 否则: 联网下载, 若成功则显示新图, 若请求未成功则显示本地图(若有), 若无本地图则显示默认
 * - 出异常时显示默认图片
 */
suspend fun MainActivity.refreshAdImage(cacheFile: File) {
    try {
        // 若文件不存在, 或最后修改时间已超过5分钟, 则发起网络加载请求
        val isExists = cacheFile.exists()
        // For example, a file written 301 seconds ago gives 301000 > 300000, so it is fetched
        // again; a missing file reports lastModified 0, so it also counts as over time.
        val isOverTime = System.currentTimeMillis() - cacheFile.lastModified() > 300_000
        if(!isExists || isOverTime) {
            // 联网下载广告图, 保存至缓存文件
            val dlRequest: Request = Request.Builder()
                .url("${adImageUrl}?t=${System.currentTimeMillis()}") // 添加时间戳参数
                .build()
            // A response that is not successful leaves the old file untouched, so a stale cache
            // can still be shown below.
            adClient.newCall(dlRequest).execute().use { resp ->
                if (resp.isSuccessful) {
                    resp.body?.let { body ->
                        FileOutputStream(cacheFile).use { body.byteStream().copyTo(it) }
                        // 广告图片下载成功, 记录时间戳
                        cacheFile.setLastModified(System.currentTimeMillis())
                    }
                }
            }
        }
        // 本地有缓存就显示, 没有就显示默认
        if(cacheFile.exists() && cacheFile.length() > 0) {
            // decodeFile returns null for unreadable data, and that case falls through to the
            // default image.
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.let {
                withContext(Dispatchers.Main) { adImage.setImageBitmap(it) }
                // 正常显示广告图片, 直接结束
                return
            }
        }
        // 没有本地缓存或解码失败就显示默认
        withContext(Dispatchers.Main) { adImage.setImageResource(R.drawable.ad_default) }
    } catch (e: Exception) {
        // 出异常显示默认图片
        withContext(Dispatchers.Main) { adImage.setImageResource(R.drawable.ad_default) }
    }
}
