/*
 * Drives SplashActivity under Robolectric's main looper. A fresh cached PNG in the cache dir
 * should be shown, and the skip label counts down one second at a time from 3. When it reaches
 * zero, or when the label is tapped, the splash starts MainActivity and finishes.
 */
package privodex.com.xxtx

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import privodex.com.xxtx.ui.MainActivity
import privodex.com.xxtx.ui.SplashActivity
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Test
    fun countsDownToMainShowingFreshCachedImage() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The 30x50 size lets width 30 tell the cached image apart from any other image.
        File(app.cacheDir, "kp_cache.png").writeBytes(png(30, 50))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val image = splash.window.decorView.all().filterIsInstance<ImageView>().first()
        waitFor("cached image") { (image.drawable as? BitmapDrawable)?.bitmap?.width == 30 }

        // After 2 simulated seconds the label reads 1s, so it started at 3 and drops 1 per second.
        // One more second reaches zero and opens the main screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("跳过 1s", splash.window.decorView.all().filterIsInstance<TextView>().first().text.toString())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun tapOnSkipOpensMainAtOnce() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The label still reads 3s right after setup because no looper time has passed, so the
        // click alone must start MainActivity.
        splash.window.decorView.withText<TextView>("跳过 3s").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
