/*
 * Drives MainActivity under Robolectric against the MockWebServer set up by ServerTest, and serve
 * swaps in a new dispatcher for each test. Each test launches the screen, clicks views found by
 * their exact text and fills the latest AlertDialog. It then checks the result three ways: groups
 * stored through ReminderConfig, the visible text, and the form fields of recorded requests.
 * Replies come back on other threads, so waitFor pumps the main looper until they land.
 * nextRequest reads the server's request queue in order, so a test must look for requests in the
 * order the app sends them. Tests that need a member save a login through SessionManager before
 * launch.
 */
package privodex.com.xxtx

import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import privodex.com.xxtx.auth.SessionManager
import privodex.com.xxtx.net.dto.ProfileDto
import privodex.com.xxtx.ui.HistoryActivity
import privodex.com.xxtx.ui.LoginActivity
import privodex.com.xxtx.ui.MainActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The main screen: a guest's local edits, a member's synced edits, the banner and log-out. */
class MainActivityTest : ServerTest() {

    /** A backend that answers by path; a new rule gets id 7. */
    private fun serve(rules: String = "[]", ad: MockResponse = MockResponse().setResponseCode(404), adGate: CountDownLatch? = null) {
        server.dispatcher = object : Dispatcher() {
            // The path is matched without its query string. /api/rule/save echoes a posted id
            // above 0 and answers 7 otherwise, so saving rule 5 returns 5 and a new rule posted
            // with id "0" returns 7. The ad path holds its reply until adGate is counted down or 5
            // seconds pass.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path!!.substringBefore("?")) {
                "/api/profile" -> ok("""{"profile":{"phone":"13800000000","level_name":"会员"}}""")
                "/api/rules" -> ok("""{"rules":$rules}""")
                "/api/rule/save" -> ok("""{"id":${request.form()["id"]!!.toInt().takeIf { it > 0 } ?: 7}}""")
                "/api/rule/delete" -> ok("""{"id":${request.form()["id"]}}""")
                "/ad.png" -> ad.also { adGate?.await(5, TimeUnit.SECONDS) }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    /**
     * setup() runs create, start and resume, so the screen's first load and any sync start before
     * the test continues.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The button's whole text must match exactly; if no button shows it, first throws and the test
     * fails.
     */
    private fun MainActivity.click(text: String) = window.decorView.withText<Button>(text).performClick()

    /**
     * Buttons are left out and the texts are joined with "|", so assertions use contains on one
     * item's multi-line text, such as its name, keywords and persons.
     */
    private fun MainActivity.listText() =
        window.decorView.all().filterIsInstance<TextView>().filter { it !is Button }.joinToString("|") { it.text }

    /** Fills the open group dialog's fields from the first one on and saves. */
    private fun saveDialog(vararg values: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // zip stops at the shorter list, so fields past the given values keep what the dialog
        // filled in; saveDialog("工作2") changes only the first field.
        dialog.window!!.decorView.all().filterIsInstance<EditText>().zip(values).forEach { (e, v) -> e.setText(v) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling after the click lets the save run on the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nextRequest(path: String): Map<String, String> {
        // Requests with other paths are discarded until one matches in full. Each wait lasts up to
        // 5 seconds, and a null result makes !! throw, which fails the test.
        while (true) {
            val r = server.takeRequest(5, TimeUnit.SECONDS)!!
            if (r.path == path) return r.form()
        }
    }

    @Test
    fun guestEditsStayLocal() {
        serve()
        val a = launch()
        a.click("新增规则组")
        // The assertion below expects "会议，报告" to split on the full-width comma into two keywords,
        // and "8" and "20" to become startHour 8 and endHour 20.
        saveDialog("工作", "会议，报告", "张三", "", "8", "20")
        assertEquals(listOf(RuleGroup(id = 1, name = "工作", keywords = listOf("会议", "报告"), persons = listOf("张三"),
            startHour = 8, endHour = 20)), ReminderConfig.getGuestGroups(a))
        assertEquals(true, a.listText().contains("工作\n关键词：会议，报告\n人/群名：张三"))

        a.click("编辑")
        saveDialog("工作2")
        // single() fails unless exactly one Switch is on screen, the one for the only group;
        // clicking it sets enabled to false.
        a.window.decorView.all().filterIsInstance<Switch>().single().performClick()
        assertEquals(RuleGroup(id = 1, name = "工作2", keywords = listOf("会议", "报告"), persons = listOf("张三"),
            startHour = 8, endHour = 20, enabled = false), ReminderConfig.getGuestGroups(a).single())

        a.click("删除")
        assertEquals(emptyList<RuleGroup>(), ReminderConfig.getGuestGroups(a))
        // withText throws if the empty-list text is missing, so this line is itself the check.
        a.window.decorView.withText<TextView>("暂无规则组")
        a.click("历史记录")
        assertEquals(HistoryActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // With no saved login, none of the edits above sent a request, not even for the profile or
        // the rules.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun memberSyncsOnShowAndSendsEveryChange() {
        SessionManager.saveLogin(app, "tok", ProfileDto(phone = "13800000000"))
        serve(rules = """[{"id":5,"name":"云端组","keywords":["会议"]}]""")
        val a = launch()
        // The level name "会员" comes from /api/profile and "云端组" from /api/rules; both must be
        // shown before the queue is read.
        waitFor("sync") { a.listText().contains("会员") && a.listText().contains("云端组") }
        assertEquals("tok", nextRequest("/api/profile")["token"])
        assertEquals("tok", nextRequest("/api/rules")["token"])

        a.click("新增规则组")
        saveDialog("新组", "报告")
        val created = nextRequest("/api/rule/save")
        // A new group is posted with id "0" and its keywords as a JSON array string. The stub
        // answers 7, so the local list becomes [5, 7] in that order.
        assertEquals(listOf("0", "新组", "[\"报告\"]", "tok"), listOf(created["id"], created["name"], created["keywords"], created["token"]))
        waitFor("server id") { ReminderConfig.getGroups(a).map { it.id } == listOf(5, 7) }

        // The first Switch belongs to group 5, the first in the list; turning it off posts enabled
        // "0" with the existing id.
        a.window.decorView.all().filterIsInstance<Switch>().first().performClick()
        val switched = nextRequest("/api/rule/save")
        assertEquals(listOf("5", "0"), listOf(switched["id"], switched["enabled"]))

        a.window.decorView.all().filterIsInstance<Button>().first { it.text == "删除" }.performClick()
        assertEquals("5", nextRequest("/api/rule/delete")["id"])
        assertEquals(listOf(7), ReminderConfig.getGroups(a).map { it.id })
    }

    @Test
    fun bannerShowsServedImage() {
        // The ad body is a real 40x10 PNG, so a bitmap width of 40 shows that the served image
        // reached the banner. stopServer clears xxtx.ad after each test.
        serve(ad = MockResponse().setBody(Buffer().write(png(40, 10))))
        System.setProperty("xxtx.ad", server.url("/ad.png").toString())
        val a = launch()
        waitFor("banner") { (a.adImage.drawable as? BitmapDrawable)?.bitmap?.width == 40 }
    }

    @Test
    fun bannerFallsBackToDefaultWhenDownloadFails() {
        // The gate holds back the 404 until the image has been cleared, so a drawable seen
        // afterwards can only come from the failure path.
        val gate = CountDownLatch(1)
        serve(adGate = gate)
        System.setProperty("xxtx.ad", server.url("/ad.png").toString())
        val a = launch()
        a.adImage.setImageDrawable(null)
        gate.countDown()
        waitFor("default banner") { a.adImage.drawable != null }
        // getPixel returns an Int, and the literal is a Long above Int.MAX_VALUE, so it is
        // converted before comparing.
        assertEquals(0xFFFF9800.toInt(), (a.adImage.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
    }

    @Test
    fun logoutEndsSessionAndClearsMemberSlot() {
        SessionManager.saveLogin(app, "tok", ProfileDto(phone = "13800000000"))
        // The guest slot is filled before launch so the test can check that logging out shows
        // local groups again.
        ReminderConfig.saveGuestRules(app, listOf(RuleGroup(id = 1, name = "本机组")))
        serve(rules = """[{"id":5,"name":"云端组"}]""")
        val a = launch()
        waitFor("sync") { a.listText().contains("云端组") }
        a.click("退出登录")
        assertFalse(SessionManager.isLoggedIn(a))
        // The member slot is emptied and the guest group "本机组" returns to the list; the button
        // then reads "登录" and opens LoginActivity.
        assertEquals(emptyList<RuleGroup>(), ReminderConfig.getMemberGroups(a))
        assertEquals(true, a.listText().contains("本机组"))
        a.click("登录")
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
