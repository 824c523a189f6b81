/*
 * Tests keyword search, its stored history and the ordering of search results. Submitting a word
 * through the editor's search action opens GoodsActivity with the word under "text"; the word also
 * joins a history kept in default shared preferences as a JSON array. History tags open results
 * for their own keyword. The results screen sorts by taps on its headers.
 */
package com.dorlanix.tm.catalogue

import android.content.Intent
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.GoodsActivity
import com.dorlanix.tm.ui.activity.ProductActivity
import com.dorlanix.tm.ui.activity.SearchActivity
import com.zhy.view.flowlayout.TagFlowLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class SearchTest : CatalogueTest() {
    /**
     * Reads the history as stored, a JSON array string, or "" when nothing is stored.
     */
    private val history get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("historySearchKeyword", "")

    /**
     * Submits through the IME search action, the path the keyboard's search key takes, and returns
     * the keyword the results screen receives.
     */
    private fun search(a: SearchActivity, word: String): String? {
        val edit = a.findViewById<EditText>(R.id.editSearch)
        edit.setText(word)
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        return opened(a, GoodsActivity::class.java).getStringExtra("text")
    }

    @Test
    fun keywordSearchesAndJoinsHistoryWhoseTagsSearchTheirKeyword() {
        val c = Robolectric.buildActivity(SearchActivity::class.java, Intent()).setup()
        val a = c.get()
        assertEquals("智能", search(a, "智能"))
        search(a, "礼盒")
        // The tags show both words only after the screen resumes, so the history is read back on
        // resume.
        c.pause().resume(); idle()
        val tags = a.findViewById<TagFlowLayout>(R.id.flowLayout)
        assertEquals(listOf("礼盒", "智能"), shown(tags))
        touch(tags.getChildAt(1))
        assertEquals("智能", opened(a, GoodsActivity::class.java).getStringExtra("text"))
        (tags.getChildAt(0) as ViewGroup).getChildAt(0).performClick()   // the tag's own view, where a tap reaches it
        assertEquals("礼盒", opened(a, GoodsActivity::class.java).getStringExtra("text"))
        // Delete empties the tags and the stored history.
        click(a, R.id.delete)
        assertEquals(0, tags.childCount)
        assertEquals("", history)
    }

    @Test
    fun historyKeepsTheSixNewestKeywordsWithoutRepeats() {
        val a = launch(SearchActivity::class.java)
        for (w in "abcdefg") search(a, "$w")
        // Seven words go in, and only the six newest stay: "a" drops out.
        assertEquals("[\"g\",\"f\",\"e\",\"d\",\"c\",\"b\"]", history)
        search(a, "d")
        // Repeating "d" moves it to the front without a duplicate, so "b" stays.
        assertEquals("[\"d\",\"g\",\"f\",\"e\",\"c\",\"b\"]", history)
    }

    @Test
    fun resultsSortBySynthesisSalesAndAlternatingPrice() {
        val a = launch(GoodsActivity::class.java, Intent().putExtra("text", "智能"))
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        fun names() = (0 until a.mDataList.size).map { shown(row(list, it))[0] }
        fun after(header: Int, vararg want: String) {
            click(a, header)
            waitFor("the order ${want.toList()}") { names() == want.toList() }
        }
        waitFor("the results") { a.mDataList.size == 4 }
        assertEquals(listOf("星耀智能手机 X1", "智能手环 5代", "手机壳（可升级为智能手机）", "智能电饭煲"), names())
        // The first price tap sorts ascending and the second descending.
        after(R.id.price, "手机壳（可升级为智能手机）", "智能手环 5代", "智能电饭煲", "星耀智能手机 X1")
        after(R.id.price, "星耀智能手机 X1", "智能电饭煲", "智能手环 5代", "手机壳（可升级为智能手机）")
        // Synthesis gives the ascending price order here, not the first order shown at launch.
        after(R.id.synthesize, "手机壳（可升级为智能手机）", "智能手环 5代", "智能电饭煲", "星耀智能手机 X1")
        after(R.id.volume, "智能电饭煲", "星耀智能手机 X1", "手机壳（可升级为智能手机）", "智能手环 5代")
        row(list, 0).performClick()
        assertEquals(19, productId(opened(a, ProductActivity::class.java)))

        val empty = launch(GoodsActivity::class.java)
        // Without a "text" extra, the screen shows a toast and its list stays empty.
        assertEquals("请输入搜索关键词", toast())
        assertEquals(0, empty.mDataList.size)
    }
}
