/*
 * Checks ReminderConfig's storage in the "wx_reminder_config" SharedPreferences. It covers the
 * slot that getGroups and saveGroups use, which depends on SessionManager's login state, and the
 * one-time move of the old "rule_groups" key into the guest slot. It also covers the removal
 * helpers and suppression of repeated notifications per key. Tests write raw prefs keys with
 * commit() to set up state and read them back to check what was stored.
 */
package privodex.com.xxtx

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privodex.com.xxtx.auth.SessionManager
import privodex.com.xxtx.net.dto.ProfileDto

@RunWith(RobolectricTestRunner::class)
class ReminderConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("wx_reminder_config", Context.MODE_PRIVATE)
    private fun names() = ReminderConfig.getGroups(app).map { it.name }

    @Test
    fun slotFollowsLoginState() {
        // Saved before login, this goes to the guest slot; after login getGroups reads the
        // still-empty member slot, and logout switches back with the guest data intact.
        ReminderConfig.saveGroups(app, listOf(RuleGroup(id = 1, name = "访客")))
        SessionManager.saveLogin(app, "t", ProfileDto())
        assertEquals(emptyList<String>(), names())
        ReminderConfig.saveGroups(app, listOf(RuleGroup(id = 2, name = "会员")))
        assertEquals(listOf("会员"), names())
        SessionManager.logout(app)
        assertEquals(listOf("访客"), names())
    }

    @Test
    fun legacyKeyMovesToGuestSlotOnce() {
        prefs.edit().putString("rule_groups", """[{"id":4,"name":"旧"}]""").commit()
        assertEquals(listOf("旧"), names())
        // The first read moves the old list into the guest slot and deletes the old key; a value
        // written under that key later does not replace the guest list.
        assertFalse(prefs.contains("rule_groups"))
        prefs.edit().putString("rule_groups", """[{"id":5,"name":"又"}]""").commit()
        assertEquals(listOf("旧"), ReminderConfig.getGuestGroups(app).map { it.name })
    }

    @Test
    fun removalsTakeEveryEqualEntryAndUnknownIdWritesNothing() {
        ReminderConfig.saveGuestRules(app, listOf(RuleGroup(id = 1, keywords = listOf("a", "b", "a"))))
        // Every copy of "a" is removed, so [a, b, a] becomes [b]. The same result is what
        // getGroups returns, so the change was saved.
        assertEquals(listOf("b"), ReminderConfig.removeKeyword(app, 1, "a")!!.keywords)
        assertEquals(listOf("b"), ReminderConfig.getGroups(app).single().keywords)
        val stored = prefs.getString("guest_rules", null)
        assertNull(ReminderConfig.removeKeyword(app, 9, "b"))
        assertNull(ReminderConfig.removePerson(app, 9, "b"))
        assertNull(ReminderConfig.disableGroup(app, 9))
        // Id 9 matches no group, so each helper returns null and the stored guest_rules string
        // stays exactly as it was.
        assertEquals(stored, prefs.getString("guest_rules", null))
    }

    @Test
    fun repeatSuppressedOnlyForSameKeyWithinFiveSeconds() {
        ReminderConfig.markNotified(app, "k")
        assertTrue(ReminderConfig.shouldSuppress(app, "k"))
        assertFalse(ReminderConfig.shouldSuppress(app, "other"))
        // Entries are stored as "key|millis"; backdating "k" by 6000 ms puts it past the 5-second
        // window, so it is no longer suppressed.
        prefs.edit().putString("last_notify_map", "k|${System.currentTimeMillis() - 6000}").commit()
        assertFalse(ReminderConfig.shouldSuppress(app, "k"))
    }
}
