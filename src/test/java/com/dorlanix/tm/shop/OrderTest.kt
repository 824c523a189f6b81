/*
 * Drives ConfirmOrderActivity under Robolectric against the in-process mall server, then checks
 * both the screen and the rows the server holds once an order is placed. Each test signs in and
 * builds the launch intent the way the product page or the cart would. It waits with settle for
 * the app's calls, taps through the screen and reads the server's tables. The buy-now path covers
 * prices, the address picker and the note. The cart path covers the order collection and the
 * emptied cart. Two more tests cover notes surviving row rebinding and the refusal when no address
 * is saved.
 */
package com.dorlanix.tm.shop

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.dorlanix.tm.Constant
import com.dorlanix.tm.R
import com.dorlanix.tm.bean.CartItemBeanList
import com.dorlanix.tm.bean.ProductDetail
import com.dorlanix.tm.ui.activity.*
import com.google.gson.Gson
import mallserver.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OrderTest : ShopCase() {

    /**
     * Reads the product through the same server route the app uses and maps the JSON into the bean
     * the screens pass to each other.
     */
    private fun product(id: Int) = Gson().fromJson(api("findProductById", "id" to id).toString(), ProductDetail::class.java)

    /**
     * Builds the intent the way the product page sends it; productProperty is null when no
     * property has propertyId. delivered() passes the extras through a Parcel as the system would,
     * and settle lets the screen's address load finish before any assertion.
     */
    private fun buyNow(p: ProductDetail, count: Int, propertyId: Int = 0) = launch(ConfirmOrderActivity::class.java,
        Intent().putExtra("flag", Constant.ORDER_OF_PRODUCT).putExtra("orderCount", count).putExtra("bean", p)
            .putExtra("propertysId", propertyId).putExtra("productProperty", p.productPropertys.find { it.id == propertyId }).delivered())
        .also { settle() }

    /**
     * Lays out the whole window first so the recycler binds its holders; the !! fails the test
     * when position i has no bound holder.
     */
    private fun ConfirmOrderActivity.row(i: Int = 0): View {
        lay(window.decorView)
        return findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun buyingNowTakesTheDefaultAddressOrAPickedOneAndANoteThenGoesOnToPay() {
        signIn()
        api("saveAddress", "address" to obj("realnname" to "李四", "phone" to "13900000000", "province" to "江苏省",
            "city" to "南京市", "area" to "玄武区", "detail" to "中山路2号"))
        val jacket = product(10)
        val xl = jacket.productPropertys.first { it.specIds == "9" }     // XL at 279
        val a = buyNow(jacket, 2, xl.id)
        assertEquals("张三", a.text(R.id.address_name))
        assertEquals("XL", a.row().text(R.id.property))
        // Subtotal and total are count × property price: 2 × 279 = 558.0.
        assertEquals("558.0", a.row().text(R.id.subtotal))
        assertEquals("558.0", a.text(R.id.realPrice))
        // showPrice switches the price format, after which the total and the row subtotal both
        // carry the currency sign.
        a.click(R.id.showPrice)
        assertEquals("￥558.0", a.text(R.id.realPrice))
        assertEquals("￥558.0", a.row().text(R.id.subtotal))
        a.row().findViewById<EditText>(R.id.note).setText("周末送货")

        // The address tap asks for a result. Its intent is replayed into SiteActivity, whose row 1
        // is the address saved above, and the picked result is fed back to the confirm screen as
        // the system would deliver it.
        a.click(R.id.address)
        val pick = next(a)!!
        val site = launch(SiteActivity::class.java, pick)
        settle()
        site.findViewById<RecyclerView>(R.id.recyclerView).row(1).performClick()
        assertTrue(site.isFinishing)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(site).resultIntent.delivered())
        assertEquals("李四", a.text(R.id.address_name))
        assertEquals("江苏省南京市玄武区中山路2号", a.text(R.id.detail))

        a.click(R.id.goPay)
        settle()
        val pay = next(a)!!
        assertEquals(PayWayActivity::class.java.name, pay.component!!.className)
        assertEquals("558.0", pay.getStringExtra("money"))
        // The single order holds the picked address itself, not the default one, and stays at
        // status 0 until it is paid.
        val order = rows("orders").single()
        assertEquals(pay.getStringExtra("orderCollectionId"), order.s("orderCollectionId"))
        assertEquals(listOf(xl.id, 2, 0), listOf(order.i("productPropertyId"), order.i("count"), order.i("status")))
        assertEquals("周末送货", order.s("note"))
        assertEquals("李四", order.o("address")!!.s("realnname"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun tickedCartItemsBecomeOneOrderCollectionAndLeaveTheCart() {
        signIn()
        api("saveCartItem", "cartItem" to obj("productId" to 3, "count" to 2))
        api("saveCartItem", "cartItem" to obj("productId" to 1, "productPropertyId" to 2, "count" to 1))
        api("saveCartItem", "cartItem" to obj("productId" to 4, "count" to 1))
        val items = Gson().fromJson(api("findCartItem", "opts" to obj("skip" to 0, "take" to 10)).toString(), CartItemBeanList::class.java).list
        val a = launch(ConfirmOrderActivity::class.java, Intent().putExtra("flag", Constant.ORDER_OF_CART)
            .putParcelableArrayListExtra("beans", ArrayList(items.filter { it.productId != 4 })).delivered())
        settle()
        // Only products 3 and 1 are ticked: 2 × 229 + 1 × 3499 = 3957.0.
        assertEquals("3957.0", a.text(R.id.realPrice))
        a.click(R.id.goPay)
        settle()
        val pay = next(a)!!
        assertEquals("3957.0", pay.getStringExtra("money"))
        val id = pay.getStringExtra("orderCollectionId")!!.toInt()
        assertEquals(3957.0, server.t("orderCollections")[id]!!.d("amount"))
        assertEquals(setOf(3, 1), rows("orders").filter { it.s("orderCollectionId") == "$id" }.map { it.i("productId") }.toSet())
        assertEquals(listOf(4), rows("cartItems").map { it.i("productId") })
    }

    @Test
    fun eachNoteGoesWithItsOwnItemAfterThePriceSwitchRebindsTheRows() {
        signIn()
        listOf(3, 4, 5, 6, 7, 8).forEach { api("saveCartItem", "cartItem" to obj("productId" to it, "count" to 1)) }
        val items = Gson().fromJson(api("findCartItem", "opts" to obj("skip" to 0, "take" to 10)).toString(), CartItemBeanList::class.java).list
        val a = launch(ConfirmOrderActivity::class.java, Intent().putExtra("flag", Constant.ORDER_OF_CART)
            .putParcelableArrayListExtra("beans", ArrayList(items)).delivered())
        settle()
        a.row(5).findViewById<EditText>(R.id.note).setText("放门口")
        a.click(R.id.showPrice)    // six rows: more than the recycler keeps, so rows come back in other holders
        a.row(0).findViewById<EditText>(R.id.note).setText("周末送货")
        // Row 4's holder may be one that earlier showed row 5 or row 0, so an empty note here
        // shows that notes follow items, not holders.
        assertEquals("", a.row(4).text(R.id.note))
        a.click(R.id.goPay)
        settle()
        assertEquals(mapOf(items[0].productId to "周末送货", items[5].productId to "放门口"),
            rows("orders").filter { !it.s("note").isNullOrEmpty() }.associate { it.i("productId") to it.s("note") })
    }

    @Test
    fun withoutAnAddressNoOrderIsPlaced() {
        // This account has no saved address, so the screen warns on open and refuses to place the
        // order.
        signIn("13800000001")
        val a = buyNow(product(3), 1)
        assertEquals("请先添加收货地址", toast())
        a.click(R.id.goPay)
        settle()
        assertEquals("请选择收货地址", toast())
        assertNull(next(a))
        assertTrue(rows("orders").isEmpty())
    }
}
