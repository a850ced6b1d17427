/*
 * Stores reminder rule groups and a few UI and service values in one private SharedPreferences
 * file. Rules live in two slots, guest and member, and the mode-aware methods pick one by
 * SessionManager login state. Each slot holds a JSON array string that is parsed into RuleGroup
 * objects on read and rebuilt in full on write. The edit helpers read the active slot, replace one
 * group matched by id, and write the whole array back. Guest-side reads first move a legacy key
 * into the guest slot, and the same file also holds the last notification for five-second repeat
 * suppression.
 */
package privodex.com.xxtx

import android.content.Context
import android.content.SharedPreferences
import privodex.com.xxtx.auth.SessionManager
import privodex.com.xxtx.net.dto.RuleDto
import org.json.JSONArray
import org.json.JSONObject

object ReminderConfig {
    private const val PREF_NAME = "wx_reminder_config"
    private const val KEY_GUEST_RULES = "guest_rules"
    private const val KEY_MEMBER_RULES = "member_rules"
    /**
     * Only the migration reads this key; its contents end up in the guest slot.
     */
    private const val KEY_LEGACY_RULES = "rule_groups"
    private const val KEY_LAST_NOTIFY = "last_notify_map"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // ── 按登录状态取对应模式的规则 ────────────────────────────────────────────
    fun getGroups(ctx: Context): List<RuleGroup> {
        migrateLegacyIfNeeded(ctx)
        // Migration runs before the slot is chosen, so a guest whose only data is under the legacy
        // key still sees those rules.
        val key = if (SessionManager.isLoggedIn(ctx)) KEY_MEMBER_RULES else KEY_GUEST_RULES
        return readRules(ctx, key)
    }

    fun getGuestGroups(ctx: Context): List<RuleGroup> {
        migrateLegacyIfNeeded(ctx)
        return readRules(ctx, KEY_GUEST_RULES)
    }

    fun getMemberGroups(ctx: Context): List<RuleGroup> {
        // No migration here, because legacy data only ever moves into the guest slot.
        return readRules(ctx, KEY_MEMBER_RULES)
    }

    private fun readRules(ctx: Context, key: String): List<RuleGroup> {
        // A missing key gives "[]" and so an empty list; malformed JSON or any bad entry makes the
        // whole result empty rather than partial.
        val json = prefs(ctx).getString(key, "[]") ?: "[]"
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { parseGroup(arr.getJSONObject(it)) }
        } catch (_: Exception) { emptyList() }
    }

    // ── 保存（按当前模式保存到对应槽）──────────────────────────────────────
    fun saveGroups(ctx: Context, groups: List<RuleGroup>) {
        // This slot choice matches getGroups, so a read, edit and save round trip lands in the
        // slot it came from.
        val key = if (SessionManager.isLoggedIn(ctx)) KEY_MEMBER_RULES else KEY_GUEST_RULES
        writeRules(ctx, key, groups)
    }

    // 访客模式保存
    fun saveGuestRules(ctx: Context, groups: List<RuleGroup>) {
        writeRules(ctx, KEY_GUEST_RULES, groups)
    }

    fun saveMemberRules(ctx: Context, groups: List<RuleGroup>) {
        writeRules(ctx, KEY_MEMBER_RULES, groups)
    }

    fun saveMemberRulesFromDto(ctx: Context, dtos: List<RuleDto>) {
        // Every converted group gets matchMode "contains" from toRuleGroup.
        val groups = dtos.map { it.toRuleGroup() }
        writeRules(ctx, KEY_MEMBER_RULES, groups)
    }

    fun clearMemberRules(ctx: Context) {
        prefs(ctx).edit().remove(KEY_MEMBER_RULES).apply()
    }

    fun clearGuestRules(ctx: Context) {
        prefs(ctx).edit().remove(KEY_GUEST_RULES).apply()
    }

    private fun writeRules(ctx: Context, key: String, groups: List<RuleGroup>) {
        val arr = JSONArray()
        groups.forEach { arr.put(groupToJson(it)) }
        // The array replaces the slot's whole previous contents; apply updates the in-memory
        // preferences at once, so a following read sees the new list.
        prefs(ctx).edit().putString(key, arr.toString()).apply()
    }

    /**
     * Removes every entry equal to the keyword, so keywords [a, b, a] minus a become [b]; returns
     * the updated group, or null when no group has that id.
     */
    fun removeKeyword(ctx: Context, ruleId: Int, keyword: String): RuleGroup? {
        val key = if (SessionManager.isLoggedIn(ctx)) KEY_MEMBER_RULES else KEY_GUEST_RULES
        val groups = readRules(ctx, key).toMutableList()
        val idx = groups.indexOfFirst { it.id == ruleId }
        // Nothing is written when the id is not found.
        if (idx < 0) return null
        val updated = groups[idx].copy(keywords = groups[idx].keywords.filter { it != keyword })
        groups[idx] = updated
        writeRules(ctx, key, groups)
        return updated
    }

    fun removePerson(ctx: Context, ruleId: Int, person: String): RuleGroup? {
        val key = if (SessionManager.isLoggedIn(ctx)) KEY_MEMBER_RULES else KEY_GUEST_RULES
        val groups = readRules(ctx, key).toMutableList()
        val idx = groups.indexOfFirst { it.id == ruleId }
        if (idx < 0) return null
        // Same flow as removeKeyword, applied to the persons list.
        val updated = groups[idx].copy(persons = groups[idx].persons.filter { it != person })
        groups[idx] = updated
        writeRules(ctx, key, groups)
        return updated
    }

    // ── 置 enabled=false ──────────────────────────────────────────────────────
    fun disableGroup(ctx: Context, ruleId: Int): RuleGroup? {
        val key = if (SessionManager.isLoggedIn(ctx)) KEY_MEMBER_RULES else KEY_GUEST_RULES
        val groups = readRules(ctx, key).toMutableList()
        val idx = groups.indexOfFirst { it.id == ruleId }
        if (idx < 0) return null
        // The group stays in the list with only its enabled flag cleared.
        val updated = groups[idx].copy(enabled = false)
        groups[idx] = updated
        writeRules(ctx, key, groups)
        return updated
    }

    // ── JSON 序列化/反序列化 ──────────────────────────────────────────────────
    private fun parseGroup(o: JSONObject): RuleGroup {
        // Absent fields fall back to defaults: id 0, name "默认", enabled true, hours 0 to 24,
        // notifyMode 15, suppressRepeat true, empty lists and ringtone.
        return RuleGroup(
            id            = o.optInt("id"),
            name          = o.optString("name", "默认"),
            keywords      = o.optJSONArray("keywords")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            persons       = o.optJSONArray("persons")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            enabled       = o.optBoolean("enabled", true),
            matchMode     = o.optString("matchMode", "contains"),
            startHour     = o.optInt("startHour", 0),
            endHour       = o.optInt("endHour", 24),
            muteList      = o.optJSONArray("muteList")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            notifyMode    = o.optInt("notifyMode", 15),
            suppressRepeat= o.optBoolean("suppressRepeat", true),
            ringtoneUri   = o.optString("ringtoneUri", "")
        )
    }

    private fun groupToJson(g: RuleGroup): JSONObject {
        val o = JSONObject()
        o.put("id", g.id)
        o.put("name", g.name)
        o.put("keywords", JSONArray(g.keywords))
        o.put("persons", JSONArray(g.persons))
        o.put("enabled", g.enabled)
        o.put("matchMode", g.matchMode)
        o.put("startHour", g.startHour)
        o.put("endHour", g.endHour)
        o.put("muteList", JSONArray(g.muteList))
        o.put("notifyMode", g.notifyMode)
        o.put("suppressRepeat", g.suppressRepeat)
        o.put("ringtoneUri", g.ringtoneUri)
        return o
    }

    // ── 旧版 key 迁移（只迁移一次，迁移后删除旧 key）─────────────────────────
    private fun migrateLegacyIfNeeded(ctx: Context) {
        val p = prefs(ctx)
        // Copies only when the guest slot does not exist yet; if both keys exist, the legacy key
        // is left as it is.
        if (p.contains(KEY_LEGACY_RULES) && !p.contains(KEY_GUEST_RULES)) {
            val legacyJson = p.getString(KEY_LEGACY_RULES, "[]") ?: "[]"
            // The copy and the removal share one edit, so the legacy JSON moves verbatim and this
            // branch cannot run a second time.
            p.edit().putString(KEY_GUEST_RULES, legacyJson).remove(KEY_LEGACY_RULES).apply()
        }
    }

    // ── 重复推送保护 ──────────────────────────────────────────────────────────
    fun shouldSuppress(ctx: Context, key: String): Boolean {
        val last = prefs(ctx).getString(KEY_LAST_NOTIFY, "") ?: ""
        // The value has the form "key|millis"; for example, "abc|10000" checked at time 12000
        // gives a 2000 ms difference, which is under 5000, so the result is true.
        val parts = last.split("|")
        if (parts.size == 2 && parts[0] == key) {
            // An unparsable timestamp becomes 0, so the difference is large and nothing is
            // suppressed.
            val ts = parts[1].toLongOrNull() ?: 0L
            if (System.currentTimeMillis() - ts < 5000) return true
        }
        return false
    }

    fun markNotified(ctx: Context, key: String) {
        // Only one key is kept, so marking a different key replaces the previous one and
        // suppression applies only to the same key repeated in a row.
        prefs(ctx).edit().putString(KEY_LAST_NOTIFY, "$key|${System.currentTimeMillis()}").apply()
    }

    // ── 悬浮球位置 ────────────────────────────────────────────────────────────
    fun saveFloatPos(ctx: Context, x: Int, y: Int) {
        prefs(ctx).edit().putInt("float_x", x).putInt("float_y", y).apply()
    }
    /**
     * Returns 50 for x and 200 for y until a position has been saved.
     */
    fun getFloatX(ctx: Context): Int = prefs(ctx).getInt("float_x", 50)
    fun getFloatY(ctx: Context): Int = prefs(ctx).getInt("float_y", 200)

    // ── 悬浮球透明度 ──────────────────────────────────────────────────────────
    fun saveFloatAlpha(ctx: Context, alpha: Float) {
        prefs(ctx).edit().putFloat("float_alpha", alpha).apply()
    }
    /**
     * Returns fully opaque (1.0) until a value has been saved.
     */
    fun getFloatAlpha(ctx: Context): Float = prefs(ctx).getFloat("float_alpha", 1.0f)

    // ── 心跳 ──────────────────────────────────────────────────────────────────
    fun saveHeartbeat(ctx: Context, ts: Long) {
        prefs(ctx).edit().putLong("heartbeat", ts).apply()
    }
    /**
     * Returns 0 when no heartbeat has ever been saved.
     */
    fun getHeartbeat(ctx: Context): Long = prefs(ctx).getLong("heartbeat", 0)
}

/**
 * Copies the DTO field for field, except that matchMode is always fixed to "contains".
 */
fun RuleDto.toRuleGroup(): RuleGroup = RuleGroup(
    id = id, name = name, keywords = keywords, persons = persons,
    enabled = enabled, matchMode = "contains",
    startHour = startHour, endHour = endHour, muteList = muteList,
    notifyMode = notifyMode, suppressRepeat = suppressRepeat, ringtoneUri = ringtoneUri
)
