/*
 * Builds a login screen in code and, when the input is valid, sends the phone, password and device
 * id to the login endpoint from the activity's lifecycle scope. A successful login stores the
 * session and then decides where the member rules come from. If the server has no rules but local
 * guest groups exist, each group is uploaded and the server list is fetched back into the cache.
 * Otherwise the server rules are cached directly.
 */
package privodex.com.xxtx.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson

import privodex.com.xxtx.ReminderConfig
import privodex.com.xxtx.auth.SessionManager
import privodex.com.xxtx.net.ApiClient
import privodex.com.xxtx.net.SignUtil
import privodex.com.xxtx.net.callApi

import kotlinx.coroutines.launch

/**
 * 登录页（程序化生成布局）
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 80, 60, 60)
        }

        val title = TextView(this).apply {
            text = "登录"
            textSize = 22f
            setPadding(0, 0, 0, 30)
        }
        val etPhone = EditText(this).apply {
            hint = "手机号（11位）"
            inputType = InputType.TYPE_CLASS_PHONE
            maxEms = 11
        }
        val etPwd = EditText(this).apply {
            hint = "密码至少 6 位"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val btnLogin = Button(this).apply { text = "登 录" }
        val btnRegister = Button(this).apply { text = "注册新账号" }
        val btnSkip = Button(this).apply { text = "先逛逛（游客）" }

        layout.addView(title)
        layout.addView(etPhone)
        layout.addView(etPwd)
        layout.addView(btnLogin)
        layout.addView(btnRegister)
        layout.addView(btnSkip)

        // The column is wrapped in a ScrollView so its fields and buttons can still be scrolled
        // into view when they are taller than the screen.
        val scrollView = ScrollView(this).apply { addView(layout) }
        setContentView(scrollView)

        btnRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        // Skipping only closes this activity and saves no session.
        btnSkip.setOnClickListener { finish() }

        btnLogin.setOnClickListener {
            // The phone is trimmed but the password is not, so leading or trailing spaces count
            // toward the six-character minimum.
            val phone = etPhone.text.toString().trim()
            val pwd = etPwd.text.toString()
            // The pattern needs exactly 11 digits, starting with 1 and then a digit from 3 to 9.
            // For example, "13812345678" passes, but "12345678901" fails on its second digit.
            if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
                toast("手机号格式不正确")
                return@setOnClickListener
            }
            if (pwd.length < 6) {
                toast("密码至少 6 位")
                return@setOnClickListener
            }
            // The button is disabled before the request starts so repeated taps cannot start
            // parallel logins. It is re-enabled once the call has returned, whether it succeeded
            // or failed.
            btnLogin.isEnabled = false
            lifecycleScope.launch {
                // The credentials go through SignUtil.buildSignParams, and only its output is sent
                // to the service.
                val params = SignUtil.buildSignParams(mutableMapOf(
                    "phone" to phone,
                    "password" to pwd,
                    "device_id" to SessionManager.getDeviceId(this@LoginActivity)
                ))
                val r = callApi { ApiClient.service.login(params) }
                btnLogin.isEnabled = true
                r.onSuccess { resp ->
                    SessionManager.saveLogin(this@LoginActivity, resp.token, resp.profile)
                    // 游客期的本地规则，登录后并入云端
                    val guestRules = ReminderConfig.getGuestGroups(this@LoginActivity)
                    // Uploading happens only when both conditions hold. If the server already has
                    // rules, the guest groups are not merged, and the server rules replace the
                    // local cache.
                    if (guestRules.isNotEmpty() && resp.rules.isEmpty()) {
                        // 服务器为空，将本地规则上传
                        toast("正在同步本地规则...")
                        var synced = 0
                        for (g in guestRules) {
                            try {
                                val gson = Gson()
                                // Each new rule is sent with id "0". Flags are encoded as "1" or
                                // "0", and the keyword, person and mute lists are serialized to
                                // JSON strings with Gson.
                                val saveParams = SignUtil.buildSignParams(mutableMapOf(
                                    "token" to resp.token, "id" to "0",
                                    "name" to g.name,
                                    "keywords" to gson.toJson(g.keywords),
                                    "persons" to gson.toJson(g.persons),
                                    "mute_list" to gson.toJson(g.muteList),
                                    "start_hour" to g.startHour.toString(),
                                    "end_hour" to g.endHour.toString(),
                                    "notify_mode" to g.notifyMode.toString(),
                                    "suppress_repeat" to if (g.suppressRepeat) "1" else "0",
                                    "ringtone_uri" to g.ringtoneUri,
                                    "enabled" to if (g.enabled) "1" else "0"
                                ))
                                // Rules are saved one at a time, and the loop continues to the
                                // next group regardless; only the saves that succeed are counted.
                                if (callApi { ApiClient.service.saveRule(saveParams) }.isSuccess) synced++
                            } catch (e: Exception) {}
                        }
                        // 重新拉云端规则，覆盖本地缓存
                        val rp = SignUtil.buildSignParams(mutableMapOf("token" to resp.token))
                        // The server rules are fetched again with the new token so the cache holds
                        // what the server reports after the upload.
                        val rr = callApi { ApiClient.service.getRules(rp) }
                        rr.onSuccess {
                            ReminderConfig.saveMemberRulesFromDto(this@LoginActivity, it.rules)
                            toast("登录成功，已同步 $synced 条本地规则")
                        }
                        rr.onFailure {
                            // 同步失败，保留本地规则
                            ReminderConfig.saveMemberRules(this@LoginActivity, guestRules)
                            toast("登录成功，同步稍后重试")
                        }
                    } else {
                        ReminderConfig.saveMemberRulesFromDto(this@LoginActivity, resp.rules)
                        toast("登录成功")
                    }
                    // finish() is reached only on the success branch, so a failed login leaves the
                    // form open for another attempt.
                    finish()
                }.onFailure {
                    toast(it.message ?: "登录失败")
                }
            }
        }
    }

    /**
     * A short-duration toast is used for every validation and result message on this screen.
     */
    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
