/*
 * Drives the home screen, its header, the city picker and the category tab against the test
 * server, checking grid counts as pages arrive. Each test launches an activity, waits on a
 * condition with waitFor, then acts through taps, scrolls or direct listener calls, and reads back
 * counts, texts and the Intents the activity started. The home grid counts a header row and a
 * footer row around its products, so 1 + 10 + 1 is ten products. The category grid counts only a
 * footer. One test swaps a server route for a slower one and puts the real route back in finally.
 */
package com.dorlanix.tm.catalogue

import android.app.Activity
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.CartActivity
import com.dorlanix.tm.ui.activity.CityChooseActivity
import com.dorlanix.tm.ui.activity.Login4PasswordActivity
import com.dorlanix.tm.ui.activity.MainActivity
import com.dorlanix.tm.ui.activity.ProductActivity
import com.dorlanix.tm.ui.activity.SearchActivity
import com.dorlanix.tm.ui.fragment.HomeFragment
import com.dorlanix.tm.ui.fragment.TypeFragment
import com.sunfusheng.marqueeview.MarqueeView
import com.youth.banner.Banner
import mallserver.i
import mallserver.set
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : CatalogueTest() {

    /**
     * Returns once the grid holds more than its header and footer, so every caller starts from a
     * loaded first page.
     */
    private fun home(): MainActivity = launch(MainActivity::class.java).also { m ->
        waitFor("the product grid") { count(m.findViewById(R.id.recyclerView)) > 2 }
    }

    @Test
    fun homeGridPagesToTheEndRefreshesAndItsSlidesAndProductsOpen() {
        val main = home()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page holds ten products, between the header at position 0 and the load-more
        // footer.
        assertEquals(1 + 10 + 1, count(grid))
        loadMore(grid)
        // The second page adds nine products, so 19 are shown and the next request can only find
        // the end.
        assertEquals(1 + 19 + 1, count(grid))
        loadMore(grid)
        // The third request adds nothing: the count stays at 21 and the footer turns into the end
        // view.
        assertTrue(ended(grid) && count(grid) == 1 + 19 + 1)
        refresh(main.supportFragmentManager.fragments[0] as HomeFragment)
        // Refresh must drop the later pages and clear the end state; otherwise load-more would
        // stay finished.
        waitFor("the first page again") { count(grid) == 1 + 10 + 1 && !ended(grid) }
        loadMore(grid)
        // With the header at position 0, row 19 is the nineteenth product, the last one of the
        // second page.
        assertTrue(shown(row(grid, 19)).contains("智能电饭煲"))
        row(grid, 19).performClick()
        assertEquals(19, productId(opened(main, ProductActivity::class.java)))

        // Scrolling back to position 0 lays out the header again, and the header holds the banner
        // looked up next.
        row(grid, 0)
        val banner = main.findViewById<Banner>(R.id.banner)
        val pager = banner.getChildAt(0) as ViewPager
        assertEquals(3, pager.adapter!!.count)
        // The slide at pager item 1 is made current, so the tap below goes to it; that slide links
        // to product 20.
        pager.currentItem = 1; idle()
        // A down and an up at the banner's middle with no movement counts as a tap on the current
        // slide.
        touch(banner)
        assertEquals(20, productId(opened(main, ProductActivity::class.java)))
    }

    @Test
    fun homeHeaderAsksTheTappedNoticeOpensSearchCityAndCartBehindLogin() {
        val main = home()
        val marquee = main.findViewById<MarqueeView>(R.id.marqueeView)
        // The marquee fills only after the notices answer; child 1 is then the notice with id 2.
        waitFor("the notices") { marquee.childCount == 3 }
        assertEquals("双十二全场包邮", (marquee.getChildAt(1) as TextView).text.toString())
        marquee.getChildAt(1).performClick()
        waitFor("the notice") { dialogTexts().contains("活动期间全场商品包邮。") }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_dialog_ok).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Once row 2 is gone from the server, the same tap gets a refusal. The notice's text is
        // therefore fetched on each tap and not taken from the loaded marquee.
        server.t("notices").rows.removeIf { it.i("id") == 2 }
        marquee.getChildAt(1).performClick()
        waitFor("the refusal") { toast() == "公告不存在" }

        opens(main, R.id.search, SearchActivity::class.java)
        // Without a session, the cart button leads to the password login. After signIn, the same
        // button opens the cart.
        opens(main, R.id.cart, Login4PasswordActivity::class.java)
        signIn()
        opens(main, R.id.cart, CartActivity::class.java)
        val ask = opens(main, R.id.address, CityChooseActivity::class.java)
        // This hands back what the picker returns, the city under "address", and the header shows
        // it.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra("address", "深圳市"))
        assertEquals("深圳市", main.findViewById<TextView>(R.id.address).text.toString())
    }

    @Test
    fun cityPickerListsCitiesAndMunicipalDistricts() {
        val a = launch(CityChooseActivity::class.java)
        val provinces = a.findViewById<RecyclerView>(R.id.recyclerViewOne)
        val cities = a.findViewById<RecyclerView>(R.id.recyclerViewTwo)
        // The first province is selected on start without a tap, so its entries fill the second
        // list.
        waitFor("the first province picked") { count(cities) > 0 }
        assertEquals("北京市", shown(row(provinces, 0))[0])
        assertEquals(listOf("东城区", "西城区"), (0..1).map { shown(row(cities, it))[0] })
        row(provinces, 3).performClick(); idle()
        assertEquals("广东省", shown(row(provinces, 3))[0])
        // After the tap, the province at index 3 lists two cities.
        assertEquals(2, count(cities))
        // Picking a city finishes the picker with RESULT_OK and the city under "address", the
        // extra the home header reads.
        row(cities, 1).performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("深圳市", shadowOf(a).resultIntent.getStringExtra("address"))
    }

    @Test
    fun typeTabListsTheChosenCategoryToItsEnd() {
        signIn()
        val main = launch(MainActivity::class.java)
        // Switching the bottom menu shows the type tab; its TypeFragment is fragments[1], after
        // the home fragment.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_type
        val fragment = main.supportFragmentManager.fragments[1] as TypeFragment
        val tabs = fragment.tab
        val grid = fragment.recyclerView
        waitFor("the categories") { tabs.tabCount == 5 }
        assertEquals("手机数码", tabs.getTabAt(0)!!.text)
        waitFor("the first category") { count(grid) == 8 + 1 }
        // Eight products are fewer than a page of ten, so the next request finds nothing and the
        // footer shows the end.
        loadMore(grid)
        assertTrue(ended(grid))
        // The finger moves up 900 pixels in slow steps, which scrolls the grid down without a
        // fling; that scroll makes the go-top button appear.
        touch(grid, -900)
        assertEquals(View.VISIBLE, fragment.goTop.visibility)
        fragment.goTop.performClick(); idle()
        assertEquals(View.GONE, fragment.goTop.visibility)
        // The go-top tap hides the button and brings position 0 back to the top of the grid.
        assertEquals(0, (grid.layoutManager as GridLayoutManager).findFirstVisibleItemPosition())
        refresh(fragment)
        waitFor("the first page again") { count(grid) == 8 + 1 && !ended(grid) }
        tabs.getTabAt(2)!!.select()
        waitFor("服饰鞋包") { count(grid) == 3 + 1 }
        assertEquals(listOf("男士休闲夹克", "女士运动鞋", "真皮双肩包"), (0..2).map { shown(row(grid, it))[0] })
        row(grid, 1).performClick()
        assertEquals(11, productId(opened(main, ProductActivity::class.java)))
        fragment.search.performClick()
        opened(main, SearchActivity::class.java)
    }

    @Test
    fun typeTabShowsOnlyTheLastChosenCategoryAndPagesItFromItsStart() {
        // Four copies of product 4 are added, each without its id field and with sort 0. The first
        // category then pages as ten plus two, which the counts below confirm.
        repeat(4) { server.t("products").add(server.t("products")[4]!!.deepCopy().also { p -> p.remove("id"); p["sort"] = 0 }) }
        signIn()
        val main = launch(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_type
        val fragment = main.supportFragmentManager.fragments[1] as TypeFragment
        val (tabs, grid) = fragment.tab to fragment.recyclerView
        waitFor("the first category") { count(grid) == 10 + 1 }
        val pages = "UserService/findProductsByCategoryId"
        val route = server.routes[pages]!!
        // a second page is answered a second late; wait frees the server's lock, so other calls go on
        server.routes[pages] = { if (body.i("skip") == 10) (srv as Object).wait(1000); route() }
        try {
            // With ten products, position 10 is the footer, and scrolling to it asks for the first
            // category's second page.
            grid.scrollToPosition(10); idle(); later()
            tabs.getTabAt(2)!!.select()   // while 手机数码's second page is on its way
            waitFor("服饰鞋包") { count(grid) == 3 + 1 }
            // Refresh stays disabled while a page is on its way, so its return to enabled marks
            // the late answer's arrival.
            waitFor("the late page") { fragment.mSwipe.isEnabled }
        } finally { server.routes[pages] = route }
        // The late page of the first category must not be added to the second: every row before
        // the footer is one of its three products.
        assertEquals(listOf("男士休闲夹克", "女士运动鞋", "真皮双肩包"), (0 until count(grid) - 1).map { shown(row(grid, it))[0] })
        tabs.getTabAt(1)!!.select(); tabs.getTabAt(0)!!.select()   // two categories asked at once
        waitFor("手机数码") { count(grid) == 10 + 1 }
        loadMore(grid)
        // The second page counts from the category's start, giving ten plus two, so no skip
        // carries over from the abandoned request.
        assertEquals(12 + 1, count(grid))
    }
}
