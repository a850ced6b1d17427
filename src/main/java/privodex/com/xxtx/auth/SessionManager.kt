/*
 * The logged-in session in its own SharedPreferences file: the token (present means logged in), the
 * member's profile as JSON, and a device id made once and then kept across log-outs.
 */
package privodex.com.xxtx.auth

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import privodex.com.xxtx.net.dto.ProfileDto
import java.util.UUID

object SessionManager {
    private const val PREF_NAME = "xxtx_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_PROFILE = "profile"
    private const val KEY_DEVICE_ID = "device_id"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun isLoggedIn(ctx: Context): Boolean = getToken(ctx).isNotEmpty()

    fun getToken(ctx: Context): String = prefs(ctx).getString(KEY_TOKEN, "") ?: ""

    fun getDeviceId(ctx: Context): String {
        prefs(ctx).getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs(ctx).edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    fun saveLogin(ctx: Context, token: String, profile: ProfileDto) {
        prefs(ctx).edit().putString(KEY_TOKEN, token).putString(KEY_PROFILE, Gson().toJson(profile)).apply()
    }

    // 资料同步后替换
    fun saveProfile(ctx: Context, profile: ProfileDto) {
        prefs(ctx).edit().putString(KEY_PROFILE, Gson().toJson(profile)).apply()
    }

    fun getProfile(ctx: Context): ProfileDto? =
        prefs(ctx).getString(KEY_PROFILE, null)?.let { Gson().fromJson(it, ProfileDto::class.java) }

    // 退出登录：token 与资料清除，设备号保留
    fun logout(ctx: Context) {
        prefs(ctx).edit().remove(KEY_TOKEN).remove(KEY_PROFILE).apply()
    }
}
