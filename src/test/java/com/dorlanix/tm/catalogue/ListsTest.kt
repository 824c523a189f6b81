/*
 * Checks the upgrade list, the game ranking with its paging and level filter, the message screens'
 * empty views, the about screen and the spec-matching helpers in SpecUtils. The screen tests seed
 * the server tables, launch or reach an activity, wait on list counts and compare row texts.
 * Screens started by another activity are only recorded, so each is launched with the recorded
 * Intent. The SpecUtils test needs no screen: it calls the helpers directly on small sets and
 * arrays.
 */
package com.dorlanix.tm.catalogue

import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.AboutActivity
import com.dorlanix.tm.ui.activity.MainActivity
import com.dorlanix.tm.ui.activity.ProductActivity
import com.dorlanix.tm.ui.activity.ProductActivityActivity
import com.dorlanix.tm.ui.activity.RankListActivity
import com.dorlanix.tm.ui.activity.TrackMsgActivity
import com.dorlanix.tm.ui.activity.UpgradeActivity
import com.dorlanix.tm.util.SpecUtils
import mallserver.obj
import mallserver.set
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ListsTest : CatalogueTest() {

    @Test
    fun upgradeListPairsEachProductWithItsUpgrade() {
        // Six copies of product 25, without ids and with sort 0, push the upgrade list past one
        // page: ten rows, then twelve.
        repeat(6) { server.t("products").add(server.t("products")[25]!!.deepCopy().also { p -> p.remove("id"); p["sort"] = 0 }) }
        val main = launch(MainActivity::class.java)
        // The third cell of the home GridView opens the upgrade list.
        main.findViewById<GridView>(R.id.gridView).getChildAt(2).performClick()
        val a = launch(UpgradeActivity::class.java, opened(main, UpgradeActivity::class.java))
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the upgrade products") { count(list) == 10 + 1 }
        // Each row pairs a product with its upgrade. Each side shows a name, a tag when it has
        // one, a price and the bracketed original price.
        assertEquals(listOf("蓝牙音箱（可升级为降噪耳机）", "可升级", "199.0", "（￥199.0）", "无线降噪耳机", "新品", "699.0", "（￥699.0）"), shown(row(list, 0)))
        // Row 4 has no tag after its name, unlike row 0, so its prices follow the name directly.
        assertEquals(listOf("手机壳（可升级为智能手机）", "39.0", "（￥39.0）", "星耀智能手机 X1", "热卖"), shown(row(list, 4)).take(5))
        // Position 10 is the footer, so scrolling there asks for the second page.
        list.scrollToPosition(10); idle(); later()
        assertFalse(a.findViewById<View>(R.id.swipeLayout).isEnabled)   // no refresh while the next page is on its way
        waitFor("the next page") { count(list) == 12 + 1 }
        loadMore(list)
        assertTrue(ended(list))
        row(list, 1).performClick()
        assertEquals(21, productId(opened(a, ProductActivity::class.java)))
    }

    @Test
    fun rankingPagesGamesFiltersLevelsHidesScoresUnderAHundred() {
        server.t("games").add(obj("id" to 2, "level" to 2, "type" to 1))
        // Scores run 0 to 99, and the user is 1 + it % 3, so the users take turns. Score 99 comes
        // from it = 99, and 99 % 3 = 0 gives user 1; score 96 gives the same user.
        repeat(100) { server.t("lotterys").add(obj("gameId" to 2, "userId" to 1 + it % 3, "level" to 2, "type" to 1, "status" to 0, "score" to it)) }
        signIn()
        val a = launch(RankListActivity::class.java)
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        fun page(by: Int, n: Int) { click(a, by); waitFor("$n entries") { count(list) == n } }
        waitFor("the newest game") { count(list) == 100 }
        // The top rows show no rank text, while row 3 shows its rank 4 before the name and score.
        assertEquals(listOf("演示用户", "99"), shown(row(list, 0)))
        assertEquals(listOf("4", "演示用户", "96"), shown(row(list, 3)))
        click(a, R.id.upPage)
        // The first game shown is the newest, so there is no page before it.
        assertEquals("没有上一页", toast())
        page(R.id.downPage, 2)
        // The next game's two entries show ??? in place of their scores.
        assertEquals(listOf(listOf("小红", "???"), listOf("小明", "???")), (0..1).map { shown(row(list, it)) })
        // Paging past the last game leaves the list empty; going back returns through the
        // two-entry game to the hundred-entry one.
        page(R.id.downPage, 0)
        page(R.id.upPage, 2)
        page(R.id.upPage, 100)
        click(a, R.id.track)
        // The track button opens a popup; its first option filters to the level 1 game.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<TextView>(R.id.textOne).performClick()
        waitFor("the level 1 game") { count(list) == 2 }
        page(R.id.downPage, 0)
        page(R.id.myGame, 100)   // the user's own games from the first page, any level
        page(R.id.myGame, 2)
    }

    @Test
    fun messagePagesShowEmptyViewsAndAboutTheVersion() {
        val main = launch(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_msg
        val events = launch(ProductActivityActivity::class.java, opens(main, R.id.btnHuodong, ProductActivityActivity::class.java))
        // With no events on the server, the list shows only its empty view text.
        assertTrue(shown(events.findViewById(R.id.recyclerView)).contains("暂时没有活动哦"))
        val track = launch(TrackMsgActivity::class.java, opens(main, R.id.btnTongzi, TrackMsgActivity::class.java))
        assertTrue(shown(track.findViewById(R.id.recyclerView)).contains("暂时没有赛场通知哦"))
        assertEquals("V1.0", launch(AboutActivity::class.java).findViewById<TextView>(R.id.version).text.toString())
    }

    @Test
    fun specMatchingTogglesOrSwapsInACategoryAndFitsVariantsHoldingTheChoice() {
        // Each inner array is one spec category, holding ids {1, 2} and {3, 4}.
        val rows = arrayListOf(intArrayOf(1, 2), intArrayOf(3, 4))
        val chosen = hashSetOf(1, 3)
        // Choosing 2 replaces 1 from the same category and keeps 3. The call returns a new set and
        // leaves chosen as it was, which the next asserts show.
        assertEquals(setOf(2, 3), SpecUtils.pushOrReplaceId(chosen, 2, rows))
        // Choosing an id that is already chosen removes it.
        assertEquals(setOf(3), SpecUtils.pushOrReplaceId(chosen, 1, rows))
        assertEquals(setOf(1, 3), chosen)
        // Choosing 4 from a category with nothing chosen adds it beside 1.
        assertEquals(setOf(1, 4), SpecUtils.pushOrReplaceId(hashSetOf(1), 4, rows))
        // includesArr holds when every id of the second array is in the first, which is true for
        // an empty second array; 4 is missing from {2, 3}.
        assertTrue(SpecUtils.includesArr(intArrayOf(2, 3), intArrayOf(3)))
        assertTrue(SpecUtils.includesArr(intArrayOf(2, 3), intArrayOf()))
        assertFalse(SpecUtils.includesArr(intArrayOf(2, 3), intArrayOf(2, 4)))
    }
}
