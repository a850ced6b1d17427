/*
 * The app's start as a user would see it here (README): the launcher activity found through the
 * manifest's MAIN/LAUNCHER intent, the splash left to count down, and what the main screen it opens
 * shows printed. Not part of the test run; with the stub backend up:
 *   mvn -q test -Dtest=LaunchApp -Dxxtx.api=http://localhost:PORT/
 */
package privodex.com.xxtx

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        println("启动：${splash.javaClass.simpleName}")
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val main = start(shadowOf(splash).nextStartedActivity)
        // 等待广告图与同步
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        println("主界面：${main.javaClass.simpleName}")
        main.window.decorView.all().forEach { v ->
            when (v) {
                is CompoundButton -> println("[开关：${if (v.isChecked) "开" else "关"}]")
                is Button -> println("[按钮：${v.text}]")
                is TextView -> println(v.text)
                is ImageView -> println("[图片 ${v.drawable?.intrinsicWidth}x${v.drawable?.intrinsicHeight}]")
            }
        }
    }
}
