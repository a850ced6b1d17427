/*
 * Builds a registration screen entirely in code and creates a new account from it. The register
 * button's listener checks the phone number, the password length and the confirmation in that
 * order, and stops at the first failure with a toast. Only when all three pass does it send a
 * signed request on the activity's lifecycle scope. A success closes the screen and returns the
 * user to the previous one; a failure shows the returned message or a fallback text. The back
 * button just finishes the activity.
 */
package privodex.com.xxtx.ui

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
import privodex.com.xxtx.net.ApiClient
import privodex.com.xxtx.net.SignUtil
import privodex.com.xxtx.net.callApi
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ===== 代码布局（不依赖 XML）=====
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 80, 60, 60)
        }

        // 标题
        val tvTitle = TextView(this).apply {
            text = "注册账号"
            textSize = 22f
            setPadding(0, 0, 0, 30)
        }
        root.addView(tvTitle)

        // 手机号
        val etPhone = EditText(this).apply {
            hint = "手机号（11位）"
            inputType = InputType.TYPE_CLASS_PHONE
            maxEms = 11
        }
        root.addView(etPhone)

        // 密码
        val etPwd = EditText(this).apply {
            hint = "密码至少 6 位"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            maxEms = 32
        }
        root.addView(etPwd)

        // 确认密码
        val etConfirm = EditText(this).apply {
            hint = "确认密码（密码至少 6 位）"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            maxEms = 32
        }
        root.addView(etConfirm)

        // 注册按钮
        val btnReg = Button(this).apply {
            text = "注 册"
        }
        root.addView(btnReg)

        // Back login
        val btnBack = Button(this).apply {
            text = "返回登录"
        }
        root.addView(btnBack)

        // Wrapping the column in a ScrollView lets the form scroll when it is taller than the
        // screen.
        setContentView(ScrollView(this).apply { addView(root) })

        // ===== 功能实现 =====
        btnBack.setOnClickListener { finish() }

        btnReg.setOnClickListener {
            // Only the phone is trimmed; the passwords are read as typed, so leading or trailing
            // spaces count toward the six-character minimum.
            val phone = etPhone.text.toString().trim()
            val pwd = etPwd.text.toString()
            val pwd2 = etConfirm.text.toString()

            // 验证手机号
            if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
                // The pattern needs exactly 11 digits, starting with 1 and with a second digit
                // from 3 to 9, so 13812345678 passes and 12812345678 fails.
                toast("手机号格式不正确")
                return@setOnClickListener
            }

            if (pwd.length < 6) {
                toast("密码至少 6 位")
                return@setOnClickListener
            }

            if (pwd != pwd2) {
                toast("两次输入不一致")
                return@setOnClickListener
            }

            // Disabling the button before the launch stops a second tap from sending a duplicate
            // registration while the request runs; it is enabled again whatever the outcome.
            btnReg.isEnabled = false

            lifecycleScope.launch {
                // The phone and password map goes through SignUtil.buildSignParams, and the result
                // of that call is what the register request sends.
                val params = SignUtil.buildSignParams(
                    mutableMapOf(
                        "phone" to phone,
                        "password" to pwd
                    )
                )

                val resp = callApi { ApiClient.service.register(params) }
                btnReg.isEnabled = true

                resp.onSuccess {
                    toast("注册成功，请登录")
                    finish()
                }.onFailure {
                    toast(it.message ?: "注册失败")
                }
            }
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
