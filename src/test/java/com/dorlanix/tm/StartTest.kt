/*
 * Tests the launch path and main screen against the mall server: splash, guide, the product grid
 * filled from the server, the bottom tabs (one of which needs a login), the double back press and
 * the update dialog. Every test except the first enters MainActivity through main(), which
 * launches it and pumps the main looper until the grid holds the server's items.
 */
package com.dorlanix.tm

import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.dorlanix.tm.ui.activity.GuideActivity
import com.dorlanix.tm.ui.activity.Login4PasswordActivity
import com.dorlanix.tm.ui.activity.MainActivity
import com.dorlanix.tm.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTest() {

    private fun main(): MainActivity {
        val main = launch(MainActivity::class.java)
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        // waitFor keeps idling the main looper, for up to ten seconds, until the adapter counts
        // more than two items, so the server's product answer has been bound.
        waitFor("the product grid") { grid.adapter!!.itemCount > 2 }
        return main
    }

    @Test
    fun firstLaunchGoesThroughTheGuideToTheHomeTabWithTheServersProducts() {
        val splash = launch(SplashActivity::class.java)
        val guide = launch(GuideActivity::class.java, next(splash))
        guide.findViewById<View>(R.id.goMain).performClick()
        assertEquals(MainActivity::class.java.name, next(guide)!!.component!!.className)
        val main = main()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView creates and binds its rows only during layout, so the grid is measured
        // and laid out at 1080 by 4000 pixels before texts reads its rows.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 4000)
        val shown = texts(grid)
        assertTrue(shown.toString(), shown.contains("星耀智能手机 X1"))
        assertTrue(texts(main.window.decorView).contains("客服在线时间 9:00-21:00"))
    }

    @Test
    fun theTabsOpenAndTheTypeTabWaitsForTheLogin() {
        val main = main()
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        nav.selectedItemId = R.id.menu_type
        // Signed out, choosing the type tab leaves the pager on page 0 and starts the login
        // screen, which next(main) hands to the controller below.
        assertEquals(0, pager.currentItem)
        val login = Robolectric.buildActivity(Login4PasswordActivity::class.java, next(main)).setup()
        login.get().type(R.id.accountEdit, "13800000000")
        login.get().type(R.id.passwordEdit, "123456")
        login.get().findViewById<View>(R.id.login).performClick()
        waitFor("the login") { Configure.SESSION.isNotEmpty() }
        // The tab is checked only after the login screen has been paused, stopped and destroyed,
        // and by then the pager must stand on page 1.
        login.pause().stop().destroy()
        assertEquals(1, pager.currentItem)
        nav.selectedItemId = R.id.menu_msg
        assertEquals(2, pager.currentItem)
        nav.selectedItemId = R.id.menu_mine
        assertEquals(3, pager.currentItem)
        nav.selectedItemId = R.id.menu_type
        assertEquals(1, pager.currentItem)
        nav.selectedItemId = R.id.menu_home
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun aSecondBackPressWithinTwoSecondsCloses() {
        val main = main()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals("再按一次退出", toast())
        // Sleeping 2.1 seconds puts the second press outside the two-second window, so it counts
        // as a first press again and the activity stays open; the third press follows at once and
        // finishes it.
        Thread.sleep(2100)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertFalse(main.isFinishing)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aHigherServerVersionAsksForTheUpdate() {
        // With server version 99 above the app's, main() is followed by the update dialog, and its
        // cancel button is expected to finish MainActivity.
        server.setVersion(99)
        val main = main()
        waitFor("the update dialog") { dialogTexts().contains("请安装最新版本App") }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ios_dialog_cancel).performClick()
        assertTrue(main.isFinishing)
    }
}
