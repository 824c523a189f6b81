package com.dorlanix.tm.shop

import android.support.v7.widget.RecyclerView
import android.view.View
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.*
import mallserver.*
import org.junit.Assert.*
import org.junit.Test

class CollectTest : ShopCase() {

    /** Twelve favourites, and their screen with its first page shown. */
    private fun favourites(): Pair<CollectActivity, RecyclerView> {
        signIn()
        (1..12).forEach { api("saveMyCollection", "myCollection" to obj("productId" to it)) }
        val a = launch(CollectActivity::class.java)
        settle()
        return a to a.findViewById(R.id.recyclerView)
    }

    @Test
    fun favouritesPageOpenTheProductAndGoAfterTheDialog() {
        val (a, list) = favourites()
        val items = (list.adapter as CollectActivity.CollectAdapter).data
        assertEquals((12 downTo 3).toList(), items.map { it.productId })
        list.row(0)        // the list's end shows, which asks for the next page
        later()
        settle()
        assertEquals((12 downTo 1).toList(), items.map { it.productId })
        assertEquals("￥459.0", list.row(0).text(R.id.price))

        list.row(0).click(R.id.itemView)
        val product = next(a)!!
        assertEquals(ProductActivity::class.java.name, product.component!!.className)
        assertEquals(12, product.getIntExtra("ProductId", 0))

        list.row(0).click(R.id.btnDelete)
        assertEquals("确定要删除这条收藏吗", dialogTexts()[0])
        dialogOk()
        settle()
        assertEquals((11 downTo 1).toList(), items.map { it.productId })
        assertEquals((1..11).toList(), rows("collections").map { it.i("productId") })
    }

    @Test
    fun aDeleteAnsweredAfterAScrollTakesItsOwnItemAndTheNextPageSkipsNone() {
        val (a, list) = favourites()
        val items = (list.adapter as CollectActivity.CollectAdapter).data
        list.row(0).click(R.id.btnDelete)
        dialogOk()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 300)
        list.scrollBy(0, 5000)     // to the list's end on a short screen before the answer comes
        settle()
        assertEquals((11 downTo 3).toList(), items.map { it.productId })
        later()                    // the end showed, which asks for the next page
        settle()
        assertEquals((11 downTo 1).toList(), items.map { it.productId })
    }
}
