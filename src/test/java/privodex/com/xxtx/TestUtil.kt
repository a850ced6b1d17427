/*
 * Test helpers: run the main looper until a condition holds (network replies arrive on other
 * threads), and make a real PNG of a given size.
 */
package privodex.com.xxtx

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

fun waitFor(what: String = "condition", timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

fun png(w: Int, h: Int): ByteArray {
    val out = ByteArrayOutputStream()
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
    return out.toByteArray()
}

/** Every view under v, depth first. */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

/** The TextView or Button (a TextView) showing exactly this text. */
inline fun <reified T : TextView> View.withText(text: String): T =
    all().filterIsInstance<T>().first { it.text.toString() == text }
