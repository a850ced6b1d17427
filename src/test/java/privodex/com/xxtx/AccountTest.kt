package privodex.com.xxtx

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import privodex.com.xxtx.auth.SessionManager
import privodex.com.xxtx.net.dto.ProfileDto
import privodex.com.xxtx.ui.LoginActivity
import privodex.com.xxtx.ui.RegisterActivity
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/** Register, Login and the notification actions against a MockWebServer. */
class AccountTest : ServerTest() {
    private fun fill(a: Activity, vararg values: String) =
        a.window.decorView.all().filterIsInstance<EditText>().zip(values).forEach { (e, v) -> e.setText(v) }

    private fun submit(a: Activity, button: String, vararg values: String) {
        fill(a, *values)
        a.window.decorView.withText<Button>(button).performClick()
    }

    @Test
    fun registerChecksInputThenSendsSignedRequest() {
        server.enqueue(ok("""{"id":1}"""))
        server.enqueue(fail("该手机号已注册"))
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        submit(a, "注 册", "12812345678", "123456", "123456")
        assertEquals("手机号格式不正确", latestToast())
        submit(a, "注 册", "13812345678", "12345", "12345")
        assertEquals("密码至少 6 位", latestToast())
        submit(a, "注 册", "13812345678", "123456", "123457")
        assertEquals("两次输入不一致", latestToast())
        assertEquals(0, server.requestCount)

        submit(a, "注 册", "13812345678", "123456", "123456")
        waitFor("register") { a.isFinishing }
        assertEquals("注册成功，请登录", latestToast())
        val req = server.takeRequest()
        assertEquals("/api/register", req.path)
        val p = req.form()
        assertEquals("13812345678", p["phone"])
        val base = p.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        val md5 = MessageDigest.getInstance("MD5").digest("$base&key=xxtx_app_sign_v1".toByteArray())
        assertEquals(md5.joinToString("") { "%02x".format(it) }, p["sign"])

        val again = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        submit(again, "注 册", "13812345678", "123456", "123456")
        waitFor("server message") { latestToast() == "该手机号已注册" }
        assertFalse(again.isFinishing)
    }

    @Test
    fun loginChecksInputAndShowsServerRefusal() {
        server.enqueue(fail("手机号或密码错误"))
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        submit(a, "登 录", "1381234567", "123456")
        assertEquals("手机号格式不正确", latestToast())
        submit(a, "登 录", "13812345678", "12345")
        assertEquals("密码至少 6 位", latestToast())
        submit(a, "登 录", "13812345678", "wrong1")
        waitFor("refusal") { latestToast() == "手机号或密码错误" }
        assertFalse(SessionManager.isLoggedIn(app))
        assertFalse(a.isFinishing)
    }

    @Test
    fun loginUploadsGuestGroupsWhenServerHasNone() {
        ReminderConfig.saveGuestRules(app, listOf(
            RuleGroup(id = 1, name = "A", keywords = listOf("k1")),
            RuleGroup(id = 2, name = "B", enabled = false)))
        server.enqueue(ok("""{"token":"t1","profile":{"phone":"13812345678"},"rules":[]}"""))
        server.enqueue(ok("""{"id":11}"""))
        server.enqueue(ok("""{"id":12}"""))
        server.enqueue(ok("""{"rules":[{"id":11,"name":"A","keywords":["k1"]},{"id":12,"name":"B","enabled":false}]}"""))
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        submit(a, "登 录", "13812345678", "123456")
        waitFor("login") { a.isFinishing }

        assertEquals("t1", SessionManager.getToken(app))
        assertEquals(SessionManager.getDeviceId(app), server.takeRequest().form()["device_id"])
        val first = server.takeRequest().form()
        assertEquals(listOf("0", "A", "[\"k1\"]", "t1"), listOf(first["id"], first["name"], first["keywords"], first["token"]))
        assertEquals("0", server.takeRequest().form()["enabled"])
        assertEquals("/api/rules", server.takeRequest().path)
        assertEquals(listOf(11, 12), ReminderConfig.getGroups(app).map { it.id })
        assertEquals("登录成功，已同步 2 条本地规则", latestToast())
    }

    @Test
    fun loginCountsOnlyGuestGroupsTheServerSaved() {
        ReminderConfig.saveGuestRules(app, listOf(RuleGroup(id = 1, name = "A"), RuleGroup(id = 2, name = "B")))
        server.enqueue(ok("""{"token":"t1","profile":{},"rules":[]}"""))
        server.enqueue(ok("""{"id":11}"""))
        server.enqueue(fail("规则数量已达上限"))
        server.enqueue(ok("""{"rules":[{"id":11,"name":"A"}]}"""))
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        submit(a, "登 录", "13812345678", "123456")
        waitFor("login") { a.isFinishing }
        assertEquals("登录成功，已同步 1 条本地规则", latestToast())
    }

    @Test
    fun loginCachesServerRulesWhenServerHasSome() {
        ReminderConfig.saveGuestRules(app, listOf(RuleGroup(id = 1, name = "本机")))
        server.enqueue(ok("""{"token":"t2","profile":{},"rules":[{"id":5,"name":"云端"}]}"""))
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        submit(a, "登 录", "13812345678", "123456")
        waitFor("login") { a.isFinishing }
        assertEquals(1, server.requestCount)
        assertEquals(listOf("云端"), ReminderConfig.getGroups(app).map { it.name })
        assertEquals(listOf("本机"), ReminderConfig.getGuestGroups(app).map { it.name })
    }

    private fun broadcast(action: String, id: Int, type: String? = null, value: String? = null) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("ruleId", id)
            .putExtra("matchType", type).putExtra("matchValue", value))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun notificationActionsChangeGuestSlotLocally() {
        ReminderConfig.saveGuestRules(app, listOf(RuleGroup(id = 3, keywords = listOf("a", "b"), persons = listOf("张三"))))
        broadcast("DISABLE_RULE", 3)
        assertEquals("已关闭该规则组", latestToast())
        broadcast("REMOVE_MATCH", 3, "keyword", "a")
        assertEquals("已删除关键词：a", latestToast())
        broadcast("REMOVE_MATCH", 3, "person", "张三")
        assertEquals("已删除人/群名：张三", latestToast())
        assertEquals(RuleGroup(id = 3, keywords = listOf("b"), enabled = false), ReminderConfig.getGroups(app).single())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun notificationActionUploadsChangedGroupWhenLoggedIn() {
        SessionManager.saveLogin(app, "t9", ProfileDto())
        ReminderConfig.saveMemberRules(app, listOf(RuleGroup(id = 8, keywords = listOf("x", "y"))))
        server.enqueue(ok("""{"id":8}"""))
        broadcast("REMOVE_MATCH", 8, "keyword", "x")
        val p = server.takeRequest(5, TimeUnit.SECONDS)!!.form()
        assertEquals(listOf("t9", "8", "[\"y\"]", "1"), listOf(p["token"], p["id"], p["keywords"], p["enabled"]))
        assertEquals(listOf("y"), ReminderConfig.getGroups(app).single().keywords)
        assertEquals("已删除关键词：x", latestToast())
    }
}
