package com.dorlanix.tm.orders

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.dorlanix.tm.App
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.R
import com.dorlanix.tm.bean.UserBean
import com.dorlanix.tm.ui.activity.*
import com.google.gson.Gson
import mallserver.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class OrderListTest : AppTest() {

    @Test
    fun eachTabListsItsOrdersWithTheStatusAndButtonsTheOrderAllows() {
        signIn()
        order(3, pay = false)
        order(4); order(20)
        server.appleBet(order(21), 3)
        server.upgradeResult(order(22), true)
        server.upgradeResult(order(23), false)
        server.ship(order(8))
        received(16)
        review(received(18))
        val rv = orders(0, "智能手环").second
        assertEquals(listOf("待付款 智能手环 5代 229.00 （￥229.00） x1 取消订单 去付款",
            "待发货 20000毫安移动电源 129.00 （￥129.00） x1 提醒发货 退换货",
            "待发货 蓝牙音箱（可升级为降噪耳机） 199.00 （￥199.00） x1 提醒发货 升级商品 退换货",
            "等待开奖 充电宝（可升级为平板电脑） 99.00 （￥99.00） x1 等待开奖",
            "待发货 扫地机器人 1599.0 （￥1599.0） x1 升级商品成功 提醒发货 退换货",
            "待发货 护手霜套装（可升级为口红礼盒） 59.00 （￥59.00） x1 升级商品失败 提醒发货",
            "已发货 电热水壶 1.7L 89.00 （￥89.00） x1 查看物流 确认收货",
            "已完成 有机大米 5kg 69.00 （￥69.00） x1 查看物流 评价",
            "已完成 新鲜车厘子 2斤 99.00 （￥99.00） x1 查看物流"),
            listOf("智能手环", "移动电源", "蓝牙音箱", "充电宝", "扫地机器人", "护手霜", "电热水壶", "有机大米", "车厘子").map { line(rv, it) })
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf("智能手环", "有机大米").map { row(rv, it).findViewById<View>(R.id.delete).visibility })
        assertEquals(listOf("电热水壶 1.7L"), names(orders(3, "电热水壶").second))
        assertEquals(listOf("有机大米 5kg"), names(orders(4, "有机大米").second))
    }

    @Test
    fun theListPagesOnAtItsEndAndRefreshes() {
        signIn()
        val ids = (1..11).map { order(16, pay = false) }
        val (a, rv) = orders(1, "有机大米")
        assertEquals(10, names(rv).size)
        later()
        waitFor("page two") { names(rv).size == 11 }
        later()
        waitFor("the end") { seen(rv).contains("没有更多了") }
        val gone = "订单编号：" + cid(ids.last())
        call("deleteOrder", "orderId" to ids.last())
        refresh(a, 1)
        waitFor("the refreshed page") { names(rv).size == 10 && !seen(rv).contains(gone) }
    }

    @Test
    fun rowsPayCancelDeleteReceiveAndRemind() {
        signIn()
        App.user = Gson().fromJson(call("loginBySession").toString(), UserBean::class.java)
        val paid = order(14, pay = false)
        val unpaid = order(3, pay = false)
        val shipped = order(8).also { server.ship(it) }
        val done = received(16)
        val (a, rv) = orders(0, "电动牙刷")
        row(rv, "电动牙刷").tap(R.id.btnPayment)
        val pay = launch(PayWayActivity::class.java, next(a))
        assertEquals(listOf("169.00", cid(paid)), listOf(pay.intent.getStringExtra("money"), pay.intent.getStringExtra("orderCollectionId")))
        pay.tap(R.id.walletPay); pay.tap(R.id.confirm)
        shadowOf(pay.application).latestPopupWindow.contentView.findViewById<EditText>(R.id.payPs).setText("123456")
        waitFor("the payment") { status(paid) == 1 && next(pay)?.opens()?.startsWith("PaySuccess") == true }
        row(rv, "智能手环").tap(R.id.btnCancelOrder)
        assertEquals("确定删除吗", dialogTexts()[0])
        confirm()
        waitFor("the cancel") { toast() == "删除成功" && names(rv).size == 3 }
        row(rv, "有机大米").tap(R.id.delete); confirm()
        waitFor("the delete") { names(rv) == listOf("电热水壶 1.7L", "电动牙刷") }
        assertEquals(listOf(null, 1), listOf(status(unpaid), server.t("orders")[done]!!.get("isDelete").asInt))
        row(rv, "电热水壶").tap(R.id.btnConfirm)
        assertEquals("确定收货吗", dialogTexts()[0])
        confirm()
        waitFor("the receipt") { toast() == "交易成功" && line(rv, "电热水壶").startsWith("已完成") }
        assertEquals(3, status(shipped))
        row(rv, "电动牙刷").tap(R.id.btnRemind)
        assertEquals("商家已经接到您的申请，请耐心等候哦", toast())
    }

    @Test
    fun aRowActionTheServerRefusesShowsItsMessageAndKeepsTheRow() {
        signIn()
        val id = order(3, pay = false)
        val shipped = order(8).also { server.ship(it) }
        val rv = orders(0, "智能手环").second
        call("payOrderCollection", "orderCollectionId" to cid(id), "payPassword" to "123456")
        row(rv, "智能手环").tap(R.id.btnCancelOrder); confirm()
        waitFor("the refusal") { toast() == "该订单当前不能删除" }
        call("receiveOrder", "orderId" to shipped)
        row(rv, "电热水壶").tap(R.id.btnConfirm); confirm()
        waitFor("the refusal") { toast() == "订单尚未发货" }
        assertEquals(2, names(rv).size)
    }

    @Test
    fun theUpgradeDialogAndTheDrawOpenTheGamesWithSessionAndOrder() {
        signIn()
        val id = order(20)
        val bet = order(21).also { server.appleBet(it, 3) }
        val (a, rv) = orders(2, "蓝牙音箱")
        row(rv, "蓝牙音箱").tap(R.id.btnUpgrade)
        val dialog = ShadowDialog.getLatestDialog()
        tapIn(R.id.egg)
        val game = launch(H5GameActivity::class.java, next(a))
        assertEquals(game("zadan_pro", id),
            shadowOf(game.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        tapIn(R.id.apple)
        assertEquals(game("guess_apple_pro", id), next(a)!!.getStringExtra("url"))
        tapIn(R.id.close)
        assertFalse(dialog.isShowing)
        row(rv, "充电宝").tap(R.id.btnWait)
        assertEquals(game("guess_apple_pro", bet), next(a)!!.getStringExtra("url"))
    }
}
