/*
 * Test helpers: run the main looper until a condition holds (network replies arrive on other
 * threads), and make a real PNG of a given size.
 */
package privodex.com.xxtx

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.URLDecoder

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

/** Robolectric test with a MockWebServer that the app's xxtx.api setting points at. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: MockWebServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = MockWebServer()
        server.start()
        System.setProperty("xxtx.api", server.url("/").toString())
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("xxtx.api")
        System.clearProperty("xxtx.ad")
    }
}

fun ok(data: String): MockResponse =
    MockResponse().setHeader("Content-Type", "application/json").setBody("""{"code":0,"msg":"ok","data":$data}""")

fun fail(msg: String): MockResponse =
    MockResponse().setHeader("Content-Type", "application/json").setBody("""{"code":1,"msg":"$msg","data":null}""")

/** The request's form fields, read without consuming the body. */
fun RecordedRequest.form(): Map<String, String> =
    body.clone().readUtf8().split("&").filter { it.isNotEmpty() }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
