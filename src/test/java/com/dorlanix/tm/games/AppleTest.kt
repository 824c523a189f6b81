/*
 * Checks the apple-guessing bet list reached from the mine tab. Bets are seeded on the server
 * against upgrade orders, and rows are matched by order id. It checks the waiting state, the draw
 * result with its success or fail mark, and paging of older bets to the end. Draws are made on the
 * server and picked up through the activity's onRefresh.
 */
package com.dorlanix.tm.games

import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.AppleListActivity
import com.dorlanix.tm.ui.activity.MainActivity
import mallserver.appleBet
import mallserver.drawApple
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppleTest : AppTest() {

    private fun rows(a: AppleListActivity) = a.findViewById<RecyclerView>(R.id.recyclerView)

    /** The texts and mark of the row of the bet on [order]. */
    private fun row(a: AppleListActivity, order: Int): Pair<List<String>, ImageView> {
        shown(rows(a))
        // Finds the row by the bet's orderId in the activity's list, so the test does not depend
        // on the position order.
        val v = rows(a).findViewHolderForAdapterPosition(a.list.indexOfFirst { it.orderId == order })!!.itemView
        return texts(v) to v.findViewById(R.id.status)
    }

    @Test
    fun myBetsShowTheWaitingRoundThenTheDrawAndTheUpgradeMark() {
        signIn()
        val won = upgradeOrder()
        val lost = upgradeOrder()
        // Baskets count from 0 and are shown from 1: basket 3 shows as "4号" and basket 5 as "6号".
        server.appleBet(won, 3, "0", "0")
        server.appleBet(lost, 5)
        val main = launch(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_mine
        main.findViewById<TextView>(R.id.caipingguo).performClick()
        val a = launch(AppleListActivity::class.java, next(main))
        waitFor("the bets") { a.list.size == 2 }
        val (waiting, none) = row(a, won)
        assertEquals(listOf("4号篮子 - 小奇", "1001", "等待开奖", "未开奖"), waiting)
        assertEquals(null, none.drawable)
        assertEquals("6号篮子 - ", row(a, lost).first[0])

        server.drawApple("80213")
        a.onRefresh()
        later(1000)
        // The draw is shown only once every bet carries its guessAppleRecord.
        waitFor("the draw") { a.list.all { it.guessAppleRecord != null } }
        val (drawn, mark) = row(a, won)
        assertEquals(listOf("4号篮子 - 小奇", "1001", "80213", "已开奖"), drawn)
        assertTrue(mark.shows(R.mipmap.apple_success))
        assertTrue(row(a, lost).second.shows(R.mipmap.apple_fail))
        // After the draw, the first bet's expect field reads 1002, one past the 1001 shown while
        // it waited.
        assertEquals("1002", a.list[0].expect)
    }

    @Test
    fun olderBetsLoadPageByPageUntilTheEnd() {
        signIn()
        // Twelve bets use baskets 0 to 9, then 0 and 1, which is more than one page of ten.
        repeat(12) { server.appleBet(upgradeOrder(), it % 10) }
        val a = launch(AppleListActivity::class.java)
        waitFor("the first page") { a.list.size == 10 }
        shown(rows(a))
        later(1000)
        waitFor("the second page") { a.list.size == 12 }
        // Bets are listed newest first, with ids 12 down to 1.
        assertEquals((12 downTo 1).toList(), a.list.map { it.id })
        shown(rows(a))
        later(1000)
        // A third request adds nothing and the footer shows the end.
        waitFor("the end") { shown(rows(a)); rows(a).findViewById<View>(R.id.load_more_end).visibility == View.VISIBLE }
        assertEquals(12, a.list.size)
    }
}
