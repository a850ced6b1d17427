package privodex.com.xxtx

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privodex.com.xxtx.db.AppDatabase
import privodex.com.xxtx.db.HistoryEntity
import privodex.com.xxtx.db.SenderCount
import privodex.com.xxtx.ui.HistoryActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.get(app).historyDao()

    private fun row(ts: Long, sender: String, content: String = "c", rule: String = "r") =
        HistoryEntity(timestamp = ts, sender = sender, content = content, ruleName = rule)

    @Before
    fun empty() = runBlocking { dao.deleteOlderThan(Long.MAX_VALUE) }

    @Test
    fun storeSearchesCountsAndTrims() = runBlocking {
        dao.insert(row(1000, "关键词：foo", "hello"))
        dao.insert(row(3000, "张三", "foo bar"))
        dao.insert(row(2000, "关键词：foo", "x"))
        assertEquals(listOf(3000L, 2000L, 1000L), dao.search("foo").map { it.timestamp })
        assertEquals(listOf(1000L), dao.search("hello").map { it.timestamp })
        assertEquals(listOf(SenderCount("关键词：foo", 2), SenderCount("张三", 1)), dao.countBySender())
        dao.deleteOlderThan(2000)
        assertEquals(listOf(3000L, 2000L), dao.getAll().map { it.timestamp })

        dao.deleteOlderThan(Long.MAX_VALUE)
        dao.insert(row(1, "最旧"))
        for (ts in 2L..1001L) dao.insert(row(ts, "s"))
        dao.trimToLatest1000()
        assertEquals(listOf(SenderCount("s", 1000)), dao.countBySender())
    }

    private fun open(sender: String? = null): HistoryActivity {
        val intent = Intent(app, HistoryActivity::class.java).putExtra("sender", sender)
        val a = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        waitFor("rows") { rows(a).isNotEmpty() || a.window.decorView.all().any { it is TextView && it.text.toString() == "暂无记录" } }
        return a
    }

    private fun rows(a: HistoryActivity) =
        a.window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.startsWith("[") }

    @Test
    fun screenListsCountsAndFilters() {
        runBlocking {
            dao.insert(row(1000, "关键词：foo", "hello foo", "关键词：foo"))
            dao.insert(row(2000, "李四", "bar", "工作群"))
            for (i in 1..10) dao.insert(row(10L + i, "s$i"))
        }
        val a = open()
        assertEquals(12, rows(a).size)
        assertEquals("[${SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(2000))}]  工作群\nbar", rows(a)[0])
        val stat = a.window.decorView.all().filterIsInstance<TextView>().first { it.text.startsWith("统计") }
        assertEquals(11, stat.text.lines().filter { it.isNotEmpty() }.size)

        val filter = a.window.decorView.all().filterIsInstance<EditText>().single()
        filter.setText("bar")
        a.window.decorView.withText<Button>("筛选").performClick()
        assertEquals(1, rows(a).size)
        a.window.decorView.withText<Button>("清除").performClick()
        assertEquals(12, rows(a).size)

        val spanned = stat.text as Spanned
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
            .first { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).startsWith("foo : 1") }
            .onClick(stat)
        assertEquals("foo", filter.text.toString())
        assertEquals(listOf("hello foo"), rows(a).map { it.substringAfter("\n") })

        // 行内标签「关键词：foo」可点
        a.window.decorView.withText<Button>("清除").performClick()
        val tagged = a.window.decorView.all().filterIsInstance<TextView>().first { it.text.contains("]  关键词：foo") }
        val tagText = tagged.text as Spanned
        tagText.getSpans(0, tagText.length, ClickableSpan::class.java).single().onClick(tagged)
        assertEquals(listOf("hello foo"), rows(a).map { it.substringAfter("\n") })

        filter.setText("zzz")
        a.window.decorView.withText<Button>("筛选").performClick()
        a.window.decorView.withText<TextView>("暂无记录")
    }

    @Test
    fun senderExtraOpensFiltered() {
        runBlocking {
            dao.insert(row(1000, "关键词：foo", "hello foo", "关键词：foo"))
            dao.insert(row(2000, "李四", "bar"))
        }
        val a = open("关键词：foo")
        assertEquals(listOf("hello foo"), rows(a).map { it.substringAfter("\n") })
    }
}
