/*
 * Shows stored history records as a scrollable list with a keyword filter and a per-sender count
 * summary. onCreate builds the view tree in code, seeds currentFilter from the "sender" extra,
 * then calls loadData, which reads records and counts off the main thread and posts them back to
 * the UI thread. allData and currentFilter are the shared state. Every filter change (button,
 * clear, a tapped count line or a tapped tag in a row) writes currentFilter and then calls
 * applyFilter, which rebuilds the list from allData using buildSpannable.
 */
package privodex.com.xxtx.ui

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import privodex.com.xxtx.db.AppDatabase
import privodex.com.xxtx.db.HistoryEntity
import privodex.com.xxtx.db.SenderCount

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HistoryActivity : AppCompatActivity() {
    /**
     * Database reads run on this IO scope, and their results must go back through runOnUiThread
     * before any view is touched.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())

    private lateinit var statText: TextView
    private lateinit var listContainer: LinearLayout
    private lateinit var etFilter: EditText

    /**
     * Full unfiltered result of the last load. It stays empty until loadData's UI-thread callback
     * fills it, so an earlier applyFilter shows only the placeholder.
     */
    private var allData: List<HistoryEntity> = emptyList()
    /**
     * Plain keyword with any prefix up to the full-width colon removed; a blank value means no
     * filtering.
     */
    private var currentFilter = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val keywordExtra = intent.getStringExtra("sender") ?: ""
        // 支持传入 "关键词：xxx" 或 "xxx"
        currentFilter = if (keywordExtra.contains("：")) {
            keywordExtra.substringAfter("：").trim()
        } else {
            keywordExtra
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }

        root.addView(TextView(this).apply {
            text = "历史记录"
            textSize = 20f
            setPadding(0, 0, 0, 20)
        })

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(EditText(this@HistoryActivity).apply {
                hint = "输入关键词"
                setText(currentFilter)
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )
                // Captures the field so that button listeners and clickable spans, which run
                // later, can read and overwrite it.
                etFilter = this
            })
            addView(Button(this@HistoryActivity).apply {
                text = "筛选"
                setOnClickListener {
                    val kw = etFilter.text.toString().trim()
                    // Same prefix stripping as the intent extra, so typing a full tag such as
                    // "关键词：foo" filters by "foo".
                    currentFilter = if (kw.contains("：")) {
                        kw.substringAfter("：").trim()
                    } else {
                        kw
                    }
                    applyFilter()
                }
            })
            addView(Button(this@HistoryActivity).apply {
                text = "清除"
                setOnClickListener {
                    etFilter.setText("")
                    currentFilter = ""
                    applyFilter()
                }
            })
        })

        statText = TextView(this).apply {
            textSize = 13f
            setPadding(0, 20, 0, 20)
            setTextColor(0xFF444444.toInt())
        }
        root.addView(statText)

        listContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(listContainer)

        setContentView(ScrollView(this).apply { addView(root) })
        // Runs after every view exists, because its callback writes to statText and listContainer.
        loadData()
    }

    private fun loadData() {
        scope.launch {
            val all = AppDatabase.get(this@HistoryActivity).historyDao().getAll()
            val stats = AppDatabase.get(this@HistoryActivity).historyDao().countBySender()
            // allData is assigned before applyFilter so that the first render uses the loaded rows
            // together with the filter from the intent.
            runOnUiThread {
                allData = all
                renderStats(stats)
                applyFilter()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    private fun renderStats(stats: List<SenderCount>) {
        val sb = SpannableStringBuilder()
        sb.append("统计（按关注对象）：\n")
        // Shows at most ten entries, in the order the DAO returns them.
        stats.take(10).forEach { item ->
            // 如果 sender 包含 "：" ，提取其后的纯关键词
            val keyword = if (item.sender.contains("：")) {
                item.sender.substringAfter("：").trim()
            } else {
                item.sender
            }
            val text = "$keyword : ${item.cnt}\n"
            val start = sb.length
            sb.append(text)
            val end = sb.length
            // Each line, including its trailing newline, becomes one link. Tapping it puts the
            // stripped keyword in the box and reruns the filter.
            sb.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    etFilter.setText(keyword)
                    currentFilter = keyword
                    applyFilter()
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.parseColor("#2196F3")
                    ds.isUnderlineText = true
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        statText.text = sb
        statText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun applyFilter() {
        listContainer.removeAllViews()
        val kw = currentFilter
        // Case-insensitive substring match on content, sender or rule name. A row that matched
        // only on sender gets no highlight, because sender is not part of the rendered text.
        val filtered = if (kw.isBlank()) allData else allData.filter {
            it.content.contains(kw, true) ||
                    it.sender.contains(kw, true) ||
                    it.ruleName.contains(kw, true)
        }
        if (filtered.isEmpty()) {
            listContainer.addView(TextView(this).apply { text = "暂无记录" })
            return
        }
        filtered.forEach { h ->
            listContainer.addView(TextView(this).apply {
                textSize = 14f
                setPadding(0, 20, 0, 20)
                text = buildSpannable(h, kw)
                // Each row needs LinkMovementMethod for its tag span to receive taps.
                movementMethod = LinkMovementMethod.getInstance()
                setTextIsSelectable(true)
            })
        }
    }

    private fun buildSpannable(h: HistoryEntity, keyword: String): CharSequence {
        // The header is the formatted time plus the rule name, ending in a newline; the content
        // follows it.
        val header = "[${fmt.format(Date(h.timestamp))}]  ${h.ruleName}\n"
        val fullText = header + h.content
        val span = SpannableString(fullText)

        // 高亮关键词
        if (keyword.isNotBlank()) {
            // The search resumes after each match, so matches never overlap. For example, "ab" in
            // "xABab" gives spans 1..3 and 3..5, both found case-insensitively.
            var idx = fullText.indexOf(keyword, 0, true)
            while (idx >= 0) {
                val end = idx + keyword.length
                span.setSpan(
                    BackgroundColorSpan(0xFFFFEB3B.toInt()),
                    idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                span.setSpan(
                    ForegroundColorSpan(0xFF000000.toInt()),
                    idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                idx = fullText.indexOf(keyword, idx + keyword.length, true)
            }
        }

        // 可点击标签：关键词：xxx / 关注人：xxx（只取第一个匹配的标签）
        val label = when {
            header.contains("关键词：") -> "关键词："
            header.contains("关注人：") -> "关注人："
            else -> null
        }
        if (label != null) {
            val labelIdx = header.indexOf(label)
            if (labelIdx >= 0) {
                val valueStart = labelIdx + label.length
                // The header always ends in a newline, so the value stops there and never reaches
                // into the content. The value is trimmed for the filter, but the span covers the
                // untrimmed range.
                val valueEnd = header.indexOf("\n", valueStart).let { if (it < 0) fullText.length else it }
                val value = fullText.substring(valueStart, valueEnd).trim()
                // An empty value after the label gets no link.
                if (value.isNotEmpty()) {
                    span.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            etFilter.setText(value)
                            currentFilter = value
                            applyFilter()
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = Color.parseColor("#2196F3")
                            ds.isUnderlineText = true
                        }
                    }, valueStart, valueEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return span
    }
}
