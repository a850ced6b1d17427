/*
 * Handles taps on notification action buttons that either disable a reminder rule group or remove
 * one keyword or person/group-name match from it, always changing local configuration first. If
 * that change returns an updated group and the user is logged in, the whole group is uploaded in
 * the background. A toast confirms the local change either way, and upload failures are swallowed.
 */
package privodex.com.xxtx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.google.gson.Gson
import privodex.com.xxtx.auth.SessionManager
import privodex.com.xxtx.net.ApiClient
import privodex.com.xxtx.net.SignUtil
import privodex.com.xxtx.net.callApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing ruleId defaults to -1, so absent or non-positive ids end handling with no
        // change and no toast.
        val id = intent.getIntExtra("ruleId", -1)
        if (id <= 0) return
        when (intent.action) {
            "DISABLE_RULE" -> {
                // A null result skips the upload, but the toast below still shows.
                val group = ReminderConfig.disableGroup(context, id)
                // 同步到云端
                if (group != null && SessionManager.isLoggedIn(context)) {
                    syncRuleToServer(context, group)
                }
                Toast.makeText(context, "已关闭该规则组", Toast.LENGTH_SHORT).show()
            }
            "REMOVE_MATCH" -> {
                // Both extras are required; if either is missing, the method returns before any
                // change or toast.
                val type = intent.getStringExtra("matchType") ?: return
                val value = intent.getStringExtra("matchValue") ?: return
                // An unknown match type yields null, so nothing is changed or synced, yet the
                // toast still shows with the person label.
                val result = when (type) {
                    "keyword" -> ReminderConfig.removeKeyword(context, id, value)
                    "person" -> ReminderConfig.removePerson(context, id, value)
                    else -> null
                }
                // 同步到云端
                if (result != null && SessionManager.isLoggedIn(context)) {
                    syncRuleToServer(context, result)
                }
                val desc = if (type == "keyword") "关键词：$value" else "人/群名：$value"
                Toast.makeText(context, "已删除$desc", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 将单条规则同步到云端，失败静默忽略 */
    private fun syncRuleToServer(context: Context, g: RuleGroup) {
        // goAsync keeps the broadcast pending after onReceive returns, and finish in the finally
        // block releases it whether the call succeeds or throws.
        val pendingResult = goAsync()
        val ctx = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Every field of the group is sent, not only the changed one; lists become JSON
                // strings and booleans become "1" or "0".
                val params: MutableMap<String, String> = mutableMapOf(
                    "token" to SessionManager.getToken(ctx),
                    "id" to g.id.toString(),
                    "name" to g.name,
                    "keywords" to Gson().toJson(g.keywords),
                    "persons" to Gson().toJson(g.persons),
                    "mute_list" to Gson().toJson(g.muteList),
                    "start_hour" to g.startHour.toString(),
                    "end_hour" to g.endHour.toString(),
                    "notify_mode" to g.notifyMode.toString(),
                    "suppress_repeat" to (if (g.suppressRepeat) "1" else "0"),
                    "ringtone_uri" to g.ringtoneUri,
                    "enabled" to (if (g.enabled) "1" else "0")
                )
                // Signing covers only the map as it stands here, so any new field must be added
                // before this call.
                val signed = SignUtil.buildSignParams(params)
                callApi { ApiClient.service.saveRule(signed) }
            } catch (e: Exception) {
                // 同步失败不影响本地操作
            } finally {
                pendingResult.finish()
            }
        }
    }
}
