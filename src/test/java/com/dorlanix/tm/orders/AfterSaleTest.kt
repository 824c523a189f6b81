/*
 * Robolectric tests of the after-sale flows: reviews of received orders, returns of upgradable and
 * ordinary orders, and the list of return records with its detail screens. Each test sets up its
 * orders through server helpers, drives the screen, then reads the server's "scores" or "backs"
 * table to confirm what was stored. Photos go through `pick`. `stepUntil` stops between two upload
 * answers, and `uploadsFailing` makes uploads fail. Refusals are checked by toast text, with the
 * screen left open.
 */
package com.dorlanix.tm.orders

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.*
import com.hedgehog.ratingbar.RatingBar
import mallserver.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AfterSaleTest : AppTest() {

    /** Taps a button of an order's row on a tab of my orders; the screen it starts. */
    private fun fromRow(tab: Int, name: String, button: Int): Intent {
        // Opens my orders at [tab], finds the row showing [name], taps [button] on it, and returns
        // the intent it starts.
        val (list, rv) = orders(tab, name)
        row(rv, name).tap(button)
        return next(list)!!
    }

    private fun type(a: Activity, s: String) = a.findViewById<EditText>(R.id.editContent).setText(s)

    private fun back(kind: String, orderId: Int, vararg photos: String) =
        call(kind, "orderId" to orderId, "orderRefund" to obj("content" to "坏了", "photos" to photos.toList())).get("id").asInt

    /** Runs the main thread's tasks one at a time until [done] holds, e.g. between two upload answers. */
    private fun stepUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            assertTrue("timed out", System.nanoTime() < deadline)
            // Runs one task at a time, or sleeps 5 ms when the queue is empty, and gives up after
            // 10 seconds.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
    }

    /**
     * Each backs row of the order becomes its kind, money and content as strings, with null for a
     * field the row lacks.
     */
    private fun backs(id: Int) = server.t("backs").find("orderId" to id).map { b -> listOf("kind", "money", "content").map { b.get(it)?.asString } }

    @Test
    fun aReviewWithStarsTextAndPhotosIsPublishedAndShownWithTheProduct() {
        signIn()
        val id = received(16)
        val a = launch(PublishEvaluateActivity::class.java, fromRow(4, "有机大米 5kg", R.id.btnEvaluate))
        val bar = a.findViewById<RatingBar>(R.id.ratingbar)
        // A lone ACTION_UP at 70% of the bar's width sets the rating, and the stored level is
        // expected to be 4.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.width * 0.7f, 5f, 0))
        type(a, "米很香")
        pick(a, 2)
        // After two photos the add button is hidden and two thumbnails are shown.
        assertEquals(listOf(View.GONE, 2), listOf(a.findViewById<View>(R.id.goPhoto).visibility, a.findViewById<LinearLayout>(R.id.imagesLl).childCount))
        a.tap(R.id.publish)
        // The first tap is refused because neither upload has finished.
        assertEquals("请稍后，图片正在上传", toast())
        stepUntil { a.photos.size == 1 }
        // This tap comes after exactly one upload answer, and the test goes on to wait for both.
        a.tap(R.id.publish)
        waitFor("the uploads") { a.isOk && a.photos.size == 2 }
        a.tap(R.id.publish)
        waitFor("the review") { a.isFinishing }
        // After the review the order's status is 4.
        assertEquals(listOf("评价完成", 4), listOf(toast(), status(id)))
        val s = server.t("scores").find("orderId" to id).single()
        assertEquals(listOf(4, "米很香", 16), listOf(s.get("level").asInt, s.get("content").asString, s.get("productId").asInt))
        assertEquals(2, s.getAsJsonArray("photo").size())
        // Stored photo URLs start with the base followed by "//files/", exactly as asserted.
        assertTrue(s.getAsJsonArray("photo").all { it.asString.startsWith("${server.base}//files/") })
        val reviews = launch(EvaluateActivity::class.java, Intent().putExtra("productId", 16))
        waitFor("the review shown") { seen(reviews.findViewById(R.id.recyclerView)).contains("米很香") }
    }

    @Test
    fun aReviewNeedsItsTextAndOnlyOnce() {
        signIn()
        val id = received(16)
        val twice = received(18)
        // Builds the screen's intent directly for a given order, with an empty thumbnail.
        val extras = { o: Int -> Intent().putExtra("productId", 16).putExtra("productThumb", "").putExtra("orderId", o) }
        val a = launch(PublishEvaluateActivity::class.java, extras(id))
        a.tap(R.id.publish)
        waitFor("the refusal") { toast() == "请输入评价内容" }
        type(a, "一般")
        a.tap(R.id.publish)
        waitFor("the review") { a.isFinishing }
        // With no star touched the stored level is 0, and the order still moves to status 4.
        assertEquals(listOf(0, 4), listOf(server.t("scores").find("orderId" to id).single().get("level").asInt, status(id)))
        val b = launch(PublishEvaluateActivity::class.java, extras(twice))
        // Reviews the order on the server behind the open screen, so this publish meets the
        // server's refusal and the screen stays open.
        review(twice)
        type(b, "再评")
        b.tap(R.id.publish)
        waitFor("the refusal") { toast() == "该订单已评价" }
        assertFalse(b.isFinishing)
    }

    @Test
    fun anUpgradableOrderIsReturnedForItsTotal() {
        signIn()
        val id = order(20, count = 2)
        val a = launch(BackGoodsActivity::class.java, fromRow(2, "蓝牙音箱（可升级为降噪耳机）", R.id.backGoods))
        waitFor("the product") { a.text(R.id.backPrice).isNotEmpty() }
        // Two units at 199.0 give a return price of ￥398.0, and the original price shows in
        // brackets.
        assertEquals(listOf("蓝牙音箱（可升级为降噪耳机）", "x2", "199.0", "（￥199.0）", "￥398.0"),
            a.texts(R.id.productName, R.id.count, R.id.price, R.id.originalPrice, R.id.backPrice))
        a.tap(R.id.btnSubmit)
        waitFor("the return") { a.isFinishing }
        assertEquals("退换申请成功，请耐心等待", toast())
        // A buy-back stores the total as "398" and no content.
        assertEquals(listOf(listOf("buyBack", "398", null)), backs(id))
        val again = launch(BackGoodsActivity::class.java, Intent().putExtra("id", id))
        again.tap(R.id.btnSubmit)
        waitFor("the refusal") { toast() == "该订单已申请过售后" }
        assertFalse(again.isFinishing)
        // Once the upgrade has succeeded, the return screen shows the upgraded product and its
        // price.
        val up = launch(BackGoodsActivity::class.java, Intent().putExtra("id", order(22).also { server.upgradeResult(it, true) }))
        waitFor("the upgraded product") { up.text(R.id.backPrice).isNotEmpty() }
        assertEquals(listOf("扫地机器人", "1599.0", "￥1599.0"), up.texts(R.id.productName, R.id.price, R.id.backPrice))
    }

    @Test
    fun anOrdinaryOrderIsReturnedWithAReasonAndPhotos() {
        signIn()
        val id = order(4)
        val a = launch(OrdinaryBackGoodsActivity::class.java, fromRow(2, "20000毫安移动电源", R.id.backGoods))
        waitFor("the product") { a.text(R.id.price).isNotEmpty() }
        assertEquals(listOf("20000毫安移动电源", "x1", "￥129.0"), a.texts(R.id.productName, R.id.count, R.id.price))
        a.tap(R.id.btnSubmit)
        // The empty reason is refused before any photo is involved.
        assertEquals("退换理由不能为空", toast())
        type(a, "充不进电")
        pick(a, 1)
        a.tap(R.id.btnSubmit)
        // The submit is refused while the one upload is still running.
        assertEquals("图片正在上传", toast())
        waitFor("the upload") { a.isOk && a.photos.size == 1 }
        a.tap(R.id.btnSubmit)
        waitFor("the return") { a.isFinishing }
        assertEquals("退换申请成功，客服人员将会在稍后联系您，请耐心等待", toast())
        assertEquals(listOf(listOf("refund", "129.0", "充不进电")), backs(id))
        assertTrue(server.t("backs").find("orderId" to id)[0].getAsJsonArray("photos").single().asString.startsWith("${server.base}//files/"))
    }

    @Test
    fun aFailedUploadIsToldAndLeftOutOfTheReturnAndTheReview() {
        signIn()
        val id = order(4)
        val done = received(16)
        uploadsFailing {
            val a = launch(OrdinaryBackGoodsActivity::class.java, Intent().putExtra("id", id))
            type(a, "充不进电")
            pick(a, 1)
            waitFor("the failure") { toast() == "图片上传失败" }
            // A failed upload leaves the screen ready to submit, with no thumbnail.
            assertEquals(listOf(true, 0), listOf(a.isOk, a.findViewById<LinearLayout>(R.id.imagesLl).childCount))
            a.tap(R.id.btnSubmit)
            waitFor("the return") { a.isFinishing }
            // The return is stored with an empty photo array.
            assertEquals(0, server.t("backs").find("orderId" to id)[0].getAsJsonArray("photos").size())
            val b = launch(PublishEvaluateActivity::class.java, Intent().putExtra("productId", 16).putExtra("productThumb", "").putExtra("orderId", done))
            type(b, "一般")
            pick(b, 2)
            waitFor("the failures") { b.findViewById<View>(R.id.goPhoto).visibility == View.VISIBLE }
            b.tap(R.id.publish)
            waitFor("the review") { b.isFinishing }
            // The review is stored without a photo array.
            assertFalse(server.t("scores").find("orderId" to done).single().get("photo")?.isJsonArray == true)
        }
    }

    @Test
    fun leavingAReturnScreenBeforeItLoadsLeavesNoCrashBehind() {
        signIn()
        // Both screens get real records to load: a buy-back of an upgraded order and an ordinary
        // order.
        val won = back("saveBuyBack", order(22).also { server.upgradeResult(it, true) })
        left(BackGoodsDetailActivity::class.java, Intent().putExtra("id", "$won"))
        left(OrdinaryBackGoodsActivity::class.java, Intent().putExtra("id", order(4)))
    }

    @Test
    fun theReturnRecordsOpenTheirDetailsAndDeleteFinishedOnes() {
        signIn()
        back("saveOrderRefund", order(4))
        // Four records are set up: a pending refund, a settled refund with one photo, a pending
        // buy-back and a settled buy-back of an upgraded order.
        val done = back("saveOrderRefund", order(3), "http://img-bucket.example/p.png").also { server.settleBack(it) }
        back("saveBuyBack", order(20))
        val won = back("saveBuyBack", order(22).also { server.upgradeResult(it, true) }).also { server.settleBack(it) }
        val a = launch(BackGoodsListActivity::class.java)
        val refunds = page(a, 0)
        waitFor("the refunds") { names(refunds).size == 2 }
        assertEquals("退换处理中 20000毫安移动电源 129.00 （￥129.00） x1 查看详情", line(refunds, "移动电源"))
        // Delete is hidden on the pending refund and shown on the settled one.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf("移动电源", "智能手环").map { row(refunds, it).findViewById<View>(R.id.delete).visibility })
        row(refunds, "智能手环").tap(R.id.btnDetail)
        val d = launch(OrdinaryBackGoodsDetailActivity::class.java, next(a))
        waitFor("the refund") { d.text(R.id.orderStatus) == "退换成功" }
        assertEquals(listOf("智能手环 5代", "x1", "$done", "坏了"), d.texts(R.id.name, R.id.count, R.id.textOrderId, R.id.textBackContent))
        // The single photo URL given to `back` shows as one image.
        assertEquals(1, d.findViewById<LinearLayout>(R.id.imagesLl).childCount)
        // Deleting asks for confirmation first.
        row(refunds, "智能手环").tap(R.id.delete); confirm()
        waitFor("the delete") { toast() == "删除成功" && names(refunds).size == 1 }
        a.findViewById<TabLayout>(R.id.tab).getTabAt(1)!!.select()
        val buyBacks = page(a, 1)
        waitFor("the buy-backs") { names(buyBacks).size == 2 }
        assertEquals("退换处理中 蓝牙音箱（可升级为降噪耳机） 199.00 （￥199.00） x1 查看详情", line(buyBacks, "蓝牙音箱"))
        // The settled buy-back shows the upgraded product with its price written as asserted.
        assertEquals("退换成功 扫地机器人 1599.0 （￥1599.0） x1 查看详情", line(buyBacks, "扫地机器人"))
        row(buyBacks, "扫地机器人").tap(R.id.btnDetail)
        val e = launch(BackGoodsDetailActivity::class.java, next(a))
        waitFor("the buy-back") { e.text(R.id.orderStatus) == "退换成功" }
        assertEquals(listOf("扫地机器人", "$won", "￥1599"), e.texts(R.id.name, R.id.textOrderId, R.id.backPrice))
        row(buyBacks, "扫地机器人").tap(R.id.delete); confirm()
        waitFor("the delete") { names(buyBacks).size == 1 }
        launch(OrdinaryBackGoodsDetailActivity::class.java, Intent().putExtra("id", "99"))
        // An id with no record gives a refusal toast.
        waitFor("the refusal") { toast() == "售后记录不存在" }
    }

    @Test
    fun bothReturnListsPageOnAndRefresh() {
        signIn()
        // Raises the balance of the users row at index 1 before the 22 orders below are placed.
        server.t("users")[1]!!.addProperty("money", 5000)
        // `back` returns the record id, so `newest` is the buy-back made in the last of 11 rounds.
        val newest = (1..11).map { back("saveOrderRefund", order(16)); back("saveBuyBack", order(25)) }.last()
        val a = launch(BackGoodsListActivity::class.java)
        a.findViewById<TabLayout>(R.id.tab).getTabAt(1)!!.select()
        for (pos in 0..1) {
            val rv = page(a, pos)
            // Eleven records per tab give a first page of 10, then one more row, then the
            // no-more-data footer.
            waitFor("page one") { names(rv).size == 10 }
            later()
            waitFor("page two") { names(rv).size == 11 }
            later()
            waitFor("the end") { seen(rv).contains("没有更多数据") }
        }
        server.settleBack(newest)
        refresh(a, 1)
        // Settling the newest buy-back and refreshing its tab must show a settled row.
        waitFor("the refreshed list") { seen(page(a, 1)).contains("退换成功") }
    }
}
