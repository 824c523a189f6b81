package com.dorlanix.tm.shop

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.dorlanix.tm.Constant
import com.dorlanix.tm.R
import com.dorlanix.tm.bean.CartItemBean
import com.dorlanix.tm.ui.activity.*
import mallserver.*
import org.junit.Assert.*
import org.junit.Test

class CartTest : ShopCase() {

    private fun add(productId: Int, count: Int, propertyId: Int = 0) =
        api("saveCartItem", "cartItem" to obj("productId" to productId, "productPropertyId" to propertyId, "count" to count))

    private fun open(): Pair<CartActivity, RecyclerView> {
        val a = launch(CartActivity::class.java)
        settle()
        return a to a.findViewById(R.id.recyclerView)
    }

    private fun RecyclerView.items() = (adapter as CartActivity.CartAdapter).data
    /** The tick-all box under the list (rows hold boxes of the same id). */
    private fun CartActivity.tickAll() = (findViewById<View>(R.id.total).parent as View).click(R.id.check)
    private fun count(id: Int) = server.t("cartItems")[id]?.i("count")

    @Test
    fun theCartTicksRecountsChangesSpecsDeletesAndChecksOut() {
        signIn()
        add(3, 2)          // 智能手环 5代 at 229
        add(1, 1, 2)       // 星耀智能手机 X1, 曜石黑 256G at 3499 (the product at 2999)
        val (a, list) = open()
        assertEquals("曜石黑256G", list.row(0).text(R.id.specText))
        list.row(0).click(R.id.check)
        assertEquals("3499.0", a.text(R.id.total))
        a.tickAll()
        list.row(0)
        assertEquals("3957.0", a.text(R.id.total))

        list.row(1).click(R.id.amount_plus)
        settle()
        assertEquals(3, count(1))
        assertEquals("4186.0", a.text(R.id.total))

        list.row(0).click(R.id.specText)
        tap(popup(), "珍珠白")
        tap(popup(), "128G")
        popup().click(R.id.confirm)
        settle()
        assertEquals(3, server.t("cartItems")[2]!!.i("productPropertyId"))
        assertEquals("珍珠白128G", list.row(0).text(R.id.specText))

        list.row(1).click(R.id.btnDelete)
        dialogOk()
        settle()
        assertEquals("删除成功", toast())
        assertEquals(listOf(2), list.items().map { it.id })
        assertNull(count(1))

        list.row(0).click(R.id.check)
        a.click(R.id.goPay)
        val confirm = next(a)!!.delivered()
        assertEquals(ConfirmOrderActivity::class.java.name, confirm.component!!.className)
        assertEquals(Constant.ORDER_OF_CART, confirm.getStringExtra("flag"))
        assertEquals(listOf(2), confirm.getParcelableArrayListExtra<CartItemBean>("beans")!!.map { it.id })
    }

    @Test
    fun checkoutNeedsATickASpecNeedsAFullChoiceAndARefusedCountLeavesTheTotal() {
        signIn()
        add(1, 1, 1)       // 曜石黑 128G at 2999
        val (a, list) = open()
        a.click(R.id.goPay)
        assertEquals("请选择商品", toast())
        assertNull(next(a))

        list.row(0).click(R.id.specText)
        tap(popup(), "256G")
        popup().click(R.id.confirm)
        assertEquals("请选择规格", toast())
        popup().click(R.id.dismiss)
        settle()
        assertEquals(1, server.t("cartItems")[1]!!.i("productPropertyId"))

        list.row(0).click(R.id.check)
        assertEquals("2999.0", a.text(R.id.total))
        list.row(0).findViewById<EditText>(R.id.amount_edit).setText("1000")   // more than the 999 in store
        settle()
        assertEquals(1, count(1))
        assertEquals(1, list.items()[0].count)
        assertEquals("2999.0", a.text(R.id.total))
    }

    @Test
    fun theCartPagesByTenAndAPullReloadsTheFirstPage() {
        signIn()
        listOf(3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 15).forEach { add(it, 1) }
        val (a, list) = open()
        assertEquals(10, list.items().size)
        list.row(0)        // the list's end shows, which asks for the next page
        later()
        settle()
        assertEquals(11, list.items().size)
        add(16, 1)
        a.onRefresh()
        later()
        settle()
        assertEquals(10, list.items().size)
        assertEquals(16, list.items()[0].productId)

        list.row(0).click(R.id.check)
        val ticked = a.text(R.id.total)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 300)
        list.scrollBy(0, 5000)     // down a short screen and back: rows are reused for other items
        list.scrollBy(0, -5000)
        assertTrue(list.items()[0].isCheck)
        assertEquals(listOf(16), list.items().filter { it.isCheck }.map { it.productId })
        assertEquals(ticked, a.text(R.id.total))
    }
}
