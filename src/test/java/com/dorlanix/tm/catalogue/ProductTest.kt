/*
 * Exercises the product screen: detail fields and slides, the first review and the favourite
 * heart, the spec popup that greys out combinations without a variant, adding to the cart, buying
 * now, a product that fails to load, login gates, and the full review list. Product screens are
 * built with window focus and awaited until the name shows. Popups are reached as the
 * application's latest popup window, and the cart is read straight from the server's cartItems
 * table. Each spec category in the popup is a title followed by a RecyclerView of value buttons.
 */
package com.dorlanix.tm.catalogue

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.dorlanix.tm.Constant
import com.dorlanix.tm.R
import com.dorlanix.tm.bean.ProductDetail
import com.dorlanix.tm.bean.ProductProperty
import com.dorlanix.tm.ui.activity.CartActivity
import com.dorlanix.tm.ui.activity.ConfirmOrderActivity
import com.dorlanix.tm.ui.activity.EvaluateActivity
import com.dorlanix.tm.ui.activity.Login4PasswordActivity
import com.dorlanix.tm.ui.activity.ProductActivity
import com.dorlanix.tm.ui.activity.ServiceActivity
import com.dorlanix.tm.ui.activity.ShareActivity
import com.dorlanix.tm.util.TimeUtils
import com.hedgehog.ratingbar.RatingBar
import com.youth.banner.Banner
import mallserver.a
import mallserver.i
import mallserver.obj
import mallserver.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ProductTest : CatalogueTest() {
    /** The product screen with its window focused, as shown (Robolectric gives no focus by itself). */
    private fun product(id: Int): ProductActivity = Robolectric.buildActivity(ProductActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ProductActivity::class.java).putExtra("ProductId", id)).setup().windowFocusChanged(true).get().also { a ->
        waitFor("the product") { a.findViewById<TextView>(R.id.name).text.isNotEmpty() }
    }

    private fun text(a: ProductActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Returns the resource id the heart's drawable was made from, so asserts can compare it with
     * mipmap ids.
     */
    private fun favourite(a: ProductActivity) = shadowOf(a.findViewById<ImageView>(R.id.enshrine).drawable).createdFromResId

    /**
     * Runs pending work after taking the content view, so the lists inside the popup have laid out
     * their rows.
     */
    private fun popup(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.also { idle() }

    private fun tapPopup(id: Int) = popup().findViewById<View>(id).performClick()

    /** The value button [i] of spec category [row] in the spec popup. */
    private fun spec(row: Int, i: Int): TextView =
        (popup().findViewById<ViewGroup>(R.id.specLl).getChildAt(row * 2 + 1) as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView as TextView

    /**
     * Each cart item becomes [productId, variant id, count], in table order; a missing field reads
     * as 0 for a product without specs.
     */
    private fun cart() = server.t("cartItems").rows.map { listOf(it.i("productId"), it.i("productPropertyId"), it.i("count")) }

    @Test
    fun detailShowsSlidesPricesPagesFirstReviewAndFavourite() {
        signIn()
        val a = product(1)
        assertEquals(listOf("星耀智能手机 X1", "2999.0", "(￥2999.0)"), listOf(R.id.name, R.id.price, R.id.originalPrice).map { text(a, it) })
        val pager = a.findViewById<Banner>(R.id.banner).getChildAt(0) as ViewPager
        assertEquals(2, pager.adapter!!.count)
        // The counter shows the page index over the page count; selecting item 1 turns it to 2/2.
        assertEquals("1/2", text(a, R.id.banner_num))
        pager.currentItem = 1
        assertEquals("2/2", text(a, R.id.banner_num))
        assertTrue(shadowOf(a.findViewById<WebView>(R.id.detail)).lastLoadData.data.contains("<p>6.5英寸全面屏，长续航</p>"))
        // Tapping the detail title brings up the back-to-top button.
        click(a, R.id.title_detail)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.back_top).visibility)

        // The first review arrives after the product, so its text is awaited separately.
        waitFor("the first review") { text(a, R.id.evaluate_text).isNotEmpty() }
        // The time is formatted with the app's own TimeUtils on the same stamp, so the format is
        // not written into the test.
        assertEquals(listOf("屏幕清晰，续航很给力", "小红", "星耀智能手机 X1", TimeUtils().stampToDate(1700000000000)),
            listOf(R.id.evaluate_text, R.id.good_name, R.id.product_name, R.id.time).map { text(a, it) })
        assertEquals(5f, a.findViewById<RatingBar>(R.id.ratingbar).star)
        assertEquals(2, a.findViewById<ViewGroup>(R.id.scoreLl).childCount)
        assertEquals(1, opens(a, R.id.evaluateLl, EvaluateActivity::class.java).getIntExtra("productId", 0))

        // The heart starts unchecked once the favourite state answers. Tapping it checks the
        // heart, and a fresh screen for the same product reads the checked state back from the
        // server.
        waitFor("the favourite state") { favourite(a) == R.mipmap.shoucang_uncheck }
        click(a, R.id.enshrine)
        waitFor("the favourite") { toast() == "添加收藏成功" }
        assertEquals(R.mipmap.shoucang_check, favourite(a))
        val again = product(1)
        waitFor("the favourite state") { favourite(again) == R.mipmap.shoucang_check }
    }

    @Test
    fun specPopupGreysOutValuesWithoutVariantAndAddsTheChoiceToCart() {
        val variants = server.t("products")[1]!!.a("productPropertys")!!
        // Spec ids are 1 and 2 for the colours and 3 and 4 for the storage, as specIds "2,3" below
        // shows. Removing "2,4" leaves the second colour with 256G without a variant.
        variants.remove(variants.first { it.asJsonObject.s("specIds") == "2,4" })   // no 珍珠白 256G
        signIn()
        val a = product(1)
        click(a, R.id.add_cart)
        val first = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        tapPopup(R.id.addcart)   // no full choice yet: this popup closes and opens again, still adding to the cart
        assertFalse(first.isShowing)
        assertNotSame(first.contentView, popup())
        assertEquals(listOf("颜色", "曜石黑", "珍珠白", "存储", "128G", "256G"), shown(popup().findViewById(R.id.specLl)))
        // Choosing colour id 2 disables 256G (id 4), because 2,4 has no variant; 128G stays
        // enabled.
        spec(0, 1).performClick()
        assertFalse(spec(1, 1).isEnabled)
        assertTrue(spec(1, 0).isEnabled)
        // Switching to colour id 1 enables 256G again, since 1,4 has a variant.
        spec(0, 0).performClick()
        assertTrue(spec(1, 1).isEnabled)
        spec(1, 1).performClick()
        // With 1 and 4 chosen, the popup shows that variant's price, and the second colour greys
        // out because 2,4 is gone.
        assertEquals(listOf("3499.0"), shown(popup().findViewById(R.id.price)))
        assertFalse(spec(0, 1).isEnabled)
        tapPopup(R.id.amount_plus)
        tapPopup(R.id.addcart)
        waitFor("the cart") { toast() == "加入购物车成功" }
        // Product 1 and variant 2 go into the cart with a count of 2, after one plus tap.
        assertEquals(listOf(listOf(1, 2, 2)), cart())
    }

    @Test
    fun plainProductGoesStraightToCartOrOrderAndAVariantIsBought() {
        signIn()
        val plain = product(3)
        click(plain, R.id.add_cart)
        waitFor("the cart") { toast() == "加入购物车成功" }
        // Product 3 has no specs, so add_cart adds it directly with variant 0 and a count of 1,
        // and no popup opens.
        assertEquals(listOf(listOf(3, 0, 1)), cart())
        val order = opens(plain, R.id.nowBuy, ConfirmOrderActivity::class.java)
        assertEquals(Constant.ORDER_OF_PRODUCT, order.getStringExtra("flag"))
        assertEquals(1, order.getIntExtra("orderCount", 0))
        assertEquals(3, order.getParcelableExtra<ProductDetail>("bean")!!.id)

        val a = product(1)
        // For a product with specs, nowBuy opens the popup. Its addcart button then confirms the
        // purchase, and the cart still holds only the earlier item.
        click(a, R.id.nowBuy)
        spec(0, 1).performClick()
        spec(1, 0).performClick()
        repeat(2) { tapPopup(R.id.amount_plus) }
        tapPopup(R.id.addcart)
        val buy = opened(a, ConfirmOrderActivity::class.java)
        // Two plus taps raise the count from 1 to 3. The choice of ids 2 and 3 is the variant with
        // id 3.
        assertEquals(listOf(3, 3), listOf(buy.getIntExtra("orderCount", 0), buy.getIntExtra("propertysId", 0)))
        assertEquals("2,3", buy.getParcelableExtra<ProductProperty>("productProperty")!!.specIds)
        assertEquals(1, buy.getParcelableExtra<ProductDetail>("bean")!!.id)
        assertEquals(1, cart().size)
    }

    @Test
    fun tapsOnAProductThatFailedToLoadDoNothing() {
        signIn()
        // The activity is launched directly, because product() would wait for a name that never
        // arrives.
        val a = launch(ProductActivity::class.java, Intent().putExtra("ProductId", 99))
        waitFor("the failure") { toast() == "商品不存在或已下架" }
        for (id in listOf(R.id.evaluateLl, R.id.spec, R.id.add_cart, R.id.nowBuy, R.id.enshrine)) click(a, id)
        // None of the taps started an activity.
        assertEquals(null, next(a))
    }

    @Test
    fun cartServiceShareAndBuyingWaitForLogin() {
        val a = product(2)
        // Without a session, each of the six buttons opens the password login.
        for (id in listOf(R.id.cart, R.id.service, R.id.share, R.id.add_cart, R.id.nowBuy, R.id.enshrine)) opens(a, id, Login4PasswordActivity::class.java)
        signIn()
        opens(a, R.id.cart, CartActivity::class.java)
        opens(a, R.id.service, ServiceActivity::class.java)
        opens(a, R.id.share, ShareActivity::class.java)
    }

    @Test
    fun allReviewsPageToTheEndWithStarsNameTimePhotos() {
        // Nine newer reviews are stamped k ms after the seeded one, so they sort first, newest at
        // row 0. With the product's own reviews there are eleven, ten of them on the first page.
        for (k in 1..9) server.t("scores").add(obj("userId" to 3, "productId" to 1, "level" to 3, "content" to "追评$k", "createdDate" to 1700000000000L + k))
        val a = launch(EvaluateActivity::class.java, Intent().putExtra("productId", 1))
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the reviews") { count(list) == 10 + 1 }
        assertEquals("追评9", shown(row(list, 0))[1])
        loadMore(list)
        assertEquals(11 + 1, count(list))
        val first = row(list, 9)
        // Row 9 is the seeded first review, which comes after the nine newer ones.
        assertEquals(listOf("李红", "屏幕清晰，续航很给力", TimeUtils().stampToDate(1700000000000)), shown(first))
        assertEquals(5f, first.findViewById<RatingBar>(R.id.ratingBar).star)
        assertEquals(2, first.findViewById<ViewGroup>(R.id.photoLl).childCount)
        // Row 10, the last review, has no photos.
        assertEquals(0, row(list, 10).findViewById<ViewGroup>(R.id.photoLl).childCount)
        loadMore(list)
        // A third request finds nothing and the footer shows the end.
        assertTrue(ended(list))
    }
}
