/*
 * Robolectric tests of the screens that open the H5 games and of the ranking list. Tapping a home
 * grid cell, the pay-success dialog or the order upgrade dialog must start H5GameActivity. That
 * screen must load a URL built from an Api base, `Configure.SESSION`, an order id where one
 * exists, and `platform=1`. `page` then stands in for the web page by calling the WebView's
 * "android" bridge through reflection, and each test checks which screen the call starts and
 * whether the game closes. The last test checks that the ranking's refresh spinner stops both on
 * an empty page and after the server's sessions are cleared.
 */
package com.dorlanix.tm.games

import android.app.Activity
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.Configure
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.ui.activity.ChargeActivity
import com.dorlanix.tm.ui.activity.ConversionActivity
import com.dorlanix.tm.ui.activity.H5GameActivity
import com.dorlanix.tm.ui.activity.Login4PasswordActivity
import com.dorlanix.tm.ui.activity.MainActivity
import com.dorlanix.tm.ui.activity.MyOrderActivity
import com.dorlanix.tm.ui.activity.PaySuccessActivity
import com.dorlanix.tm.ui.activity.RankListActivity
import com.dorlanix.tm.ui.activity.UpgradeActivity
import com.dorlanix.tm.ui.fragment.OrderFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class GameTest : AppTest() {

    private fun web(a: Activity) = a.findViewById<WebView>(R.id.webView)

    /** The game screen [from] started: it loads [url] into its WebView with JavaScript on. */
    private fun game(from: Activity, url: String): H5GameActivity {
        // The intent is checked for H5GameActivity before launching, so a wrong target fails on
        // the class name rather than later on the URL.
        val i = next(from)!!
        assertEquals(H5GameActivity::class.java.name, i.component!!.className)
        val g = launch(H5GameActivity::class.java, i)
        // The whole URL is compared as one string, so the order of the query parameters matters as
        // well as their values.
        assertEquals(url, shadowOf(web(g)).lastLoadedUrl)
        assertTrue(web(g).settings.javaScriptEnabled)
        return g
    }

    /** The page calls window.android.[name](): only @JavascriptInterface methods are reachable. */
    private fun page(g: H5GameActivity, name: String) {
        val bridge = shadowOf(web(g)).getJavascriptInterface("android")
        // `getMethod(name)` finds only public methods with no parameters, so a bridge method that
        // takes arguments fails here with NoSuchMethodException.
        val m = bridge.javaClass.getMethod(name)
        assertTrue(name, m.isAnnotationPresent(JavascriptInterface::class.java))
        // The call runs directly on the test thread, with no JavaScript engine involved.
        m.invoke(bridge)
    }

    /**
     * Both `!!` fail the test when nothing was started or when the intent names no component.
     */
    private fun started(a: Activity) = next(a)!!.component!!.className

    /**
     * Builds a fresh cell view from the adapter with no view to recycle. `performClick` on it
     * fires only the listeners set on the view itself, never the GridView's item click listener.
     */
    private fun cell(main: MainActivity, i: Int) = main.findViewById<GridView>(R.id.gridView).let { it.adapter.getView(i, null, it) }

    @Test
    fun theHomeGridsFirstCellOpensTheGameWithTheSessionAfterTheLogin() {
        val main = launch(MainActivity::class.java)
        // No one is signed in yet, so the first cell leads to the login screen, and its intent is
        // read from `main`.
        cell(main, 0).performClick()
        // This is built through a controller, not `launch`, so that the test can destroy the login
        // screen itself.
        val login = Robolectric.buildActivity(Login4PasswordActivity::class.java, next(main)).setup()
        login.get().findViewById<EditText>(R.id.accountEdit).setText("13800000000")
        login.get().findViewById<EditText>(R.id.passwordEdit).setText("123456")
        login.get().findViewById<TextView>(R.id.login).performClick()
        waitFor("the login") { Configure.SESSION.isNotEmpty() }
        // Runs the delayed tasks left after the session arrives, so the login screen can finish.
        later(1000)
        assertTrue(login.get().isFinishing)
        login.destroy()
        // The next intent from `main` is now the game, and its URL carries the session the login
        // just obtained.
        val g = game(main, Api.ZHUANPANURL + "/?sessionid=" + Configure.SESSION + "&platform=1")
        page(g, "addDiamond")
        assertEquals(ChargeActivity::class.java.name, started(g))
        // The diamond purchase leaves the game open behind ChargeActivity, while `gotoOrderView`
        // below closes it.
        assertFalse(g.isFinishing)
        page(g, "gotoOrderView")
        assertEquals(MyOrderActivity::class.java.name, started(g))
        assertTrue(g.isFinishing)
    }

    @Test
    fun theOtherGridCellsShowNotOpenYetTheUpgradeAndTheConversion() {
        signIn()
        val main = launch(MainActivity::class.java)
        cell(main, 1).performClick()
        // The dialog's text is compared against the exact message the screen shows.
        assertTrue(dialogTexts().contains("暂未开放"))
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ios_dialog_ok).performClick()
        // The OK button must dismiss the dialog before the other cells are tried.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        cell(main, 2).performClick()
        assertEquals(UpgradeActivity::class.java.name, started(main))
        cell(main, 3).performClick()
        assertEquals(ConversionActivity::class.java.name, started(main))
    }

    @Test
    fun thePaySuccessAndOrderUpgradeDialogsOpenTheGamesWithTheOrder() {
        signIn()
        val order = upgradeOrder()
        // The extras give the order from `upgradeOrder`, a product type and an amount. The screen
        // opens a dialog at once, and its `egg` button starts the game.
        val paid = launch(PaySuccessActivity::class.java, Intent().putExtra("orderId", order).putExtra("productType", 1).putExtra("money", "199"))
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.egg).performClick()
        assertTrue(paid.isFinishing)
        // The egg game's URL carries the order id between the session and the platform.
        val g = game(paid, Api.EGGURL + "/?sessionid=" + Configure.SESSION + "&orderid=" + order + "&platform=1")
        page(g, "onoutgame")
        assertTrue(g.isFinishing)

        val orders = launch(MyOrderActivity::class.java)
        // The first fragment of my orders is taken as the one listing every order.
        val all = orders.supportFragmentManager.fragments[0] as OrderFragment
        waitFor("the orders") { all.adapter.data.size == 1 }
        // Lays the list out so that the order's row, and its upgrade button, are bound before the
        // tap.
        shown(all.recyclerView)
        all.recyclerView.findViewById<TextView>(R.id.btnUpgrade).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.apple).performClick()
        game(orders, Api.APPLEURL + "/?sessionid=" + Configure.SESSION + "&orderid=" + order + "&platform=1")
    }

    @Test
    fun pullingTheRankingEndsItsSpinnerOnAnEmptyPageAndOnAFailure() {
        signIn()
        val a = launch(RankListActivity::class.java)
        val spinner = a.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        // The spinner is switched on by hand before `onRefresh`, so that its end proves the
        // refresh turned it off. The `later(1000)` call lets any delayed load run first.
        fun pull() { spinner.isRefreshing = true; a.onRefresh(); later(1000); waitFor("the spinner's end") { !spinner.isRefreshing } }
        waitFor("the newest game") { a.list.isNotEmpty() }
        a.findViewById<View>(R.id.downPage).performClick()
        // Paging past the last game empties the list, so the first pull runs against an empty
        // page.
        waitFor("the page after the last game") { a.list.isEmpty() }
        pull()
        // Emptying the server's sessions means the second pull runs without a known session, and
        // the spinner must still stop.
        server.sessions.clear()
        pull()
    }
}
