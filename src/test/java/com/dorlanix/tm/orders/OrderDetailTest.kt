package com.dorlanix.tm.orders

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.*
import mallserver.*
import org.junit.Assert.*
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date

class OrderDetailTest : AppTest() {

    /** The detail screen an order's row opens, loaded. */
    private fun fromList(tab: Int, name: String): Activity {
        val (list, rv) = orders(tab, name)
        row(rv, name).performClick()
        return detail(next(list)!!)
    }

    @Suppress("UNCHECKED_CAST")
    private fun detail(i: Intent): Activity = launch(Class.forName(i.component!!.className) as Class<Activity>, i).also {
        waitFor("the detail") { it.text(R.id.orderStatus).isNotEmpty() }
    }

    private fun detail(cls: Class<*>, id: Int) = detail(Intent().setClassName("com.dorlanix.tm", cls.name).putExtra("id", id))

    /** Status and the bottom buttons. */
    private fun state(a: Activity) = a.text(R.id.orderStatus) + ": " + shown(a.findViewById<View>(R.id.btnConfirm).parent as View).joinToString(" ")

    private fun time(o: Int, k: String) = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(server.t("orders")[o]!!.get(k).asLong))

    private fun wxPaid(productId: Int) = order(productId, pay = false).also {
        server.wxNotify(call("payWxOrderCollection", "orderCollectionId" to cid(it)).get("prepayid").asString)
    }

    @Test
    fun anUpgradableOrdersDetailShowsItsAddressNumbersTimesPricesAndActions() {
        signIn()
        val id = order(20, count = 2)
        val a = fromList(2, "蓝牙音箱（可升级为降噪耳机）")
        assertEquals(OrderDetailActivity::class.java, a.javaClass)
        assertEquals(listOf("张三", "13800000000", "广东省深圳市南山区科技园路1号", "订单编号：${cid(id)}", "199.0", "（￥199.0）", "x2",
            "无线降噪耳机", "699.0", "x2", "钻石支付", "商品钻石", "398.0", "398.0", "398.00", cid(id), time(id, "createdDate"), time(id, "payedDate")),
            a.texts(R.id.addressName, R.id.addressPhone, R.id.addressDetail, R.id.orderNum, R.id.price, R.id.originalPrice, R.id.count,
                R.id.upgradeName, R.id.upgradePrice, R.id.upgradeCount, R.id.payWay, R.id.priceTitle, R.id.textPrice, R.id.textTotal,
                R.id.realPrice, R.id.textOrderId, R.id.textConfirmTime, R.id.textPayTime))
        assertEquals("待发货: 提醒发货 退换 升级", state(a))
        a.tap(R.id.btnCopy)
        assertEquals(listOf(cid(id), "复制成功 "), listOf((a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text.toString(), toast()))
        a.tap(R.id.service)
        assertEquals("ServiceActivity 0", next(a)!!.opens())
        a.tap(R.id.backGoods)
        assertEquals("BackGoodsActivity $id", next(a)!!.opens())
    }

    @Test
    fun anOrdinaryOrdersDetailShowsTheVariantAndCancelsOrPays() {
        signIn()
        val id = order(1, pay = false, count = 2, prop = 2)
        val a = fromList(1, "星耀智能手机 X1")
        assertEquals(OrdinaryOrderDetailActivity::class.java, a.javaClass)
        assertEquals(listOf("订单编号：${cid(id)}", "3499.0", "x2", "6998.0", "6998.0", "6998.00", "钱包支付", time(id, "createdDate")),
            a.texts(R.id.orderNum, R.id.price, R.id.count, R.id.textPrice, R.id.textTotal, R.id.realPrice, R.id.payWay, R.id.textConfirmTime))
        assertEquals(listOf(View.GONE, "待付款: 取消订单 立即支付"), listOf(a.findViewById<View>(R.id.textPayTime).visibility, state(a)))
        a.tap(R.id.btnPayment)
        assertEquals(listOf("PayWayActivity 0", "6998.00", cid(id)), next(a)!!.let { listOf(it.opens(), it.getStringExtra("money"), it.getStringExtra("orderCollectionId")) })
        a.tap(R.id.btnCancelOrder)
        assertEquals("确定取消订单吗", dialogTexts()[0])
        confirm()
        waitFor("the cancel") { a.isFinishing }
        assertEquals(listOf("删除成功", null), listOf(toast(), status(id)))
    }

    @Test
    fun theUpgradableDetailFollowsStatusUpgradeAndTheBet() {
        signIn()
        val won = order(22).also { server.upgradeResult(it, true) }
        val lost = order(23).also { server.upgradeResult(it, false) }
        val bet = order(21).also { server.appleBet(it, 3) }
        val wx = wxPaid(25)
        val shipped = order(24, prop = 13).also { server.ship(it) }
        var a = detail(OrderDetailActivity::class.java, won)
        assertEquals(listOf("待发货: 提醒发货 升级退回", "升级成功", "扫地机器人"), listOf(state(a)) + a.texts(R.id.upgradeHint, R.id.upgradeName))
        a.tap(R.id.upgradeBackBtn)
        assertEquals("BackGoodsActivity $won", next(a)!!.opens())
        a = detail(OrderDetailActivity::class.java, lost)
        assertEquals(listOf("待发货: 提醒发货", "升级失败"), listOf(state(a), a.text(R.id.upgradeHint)))
        a = detail(OrderDetailActivity::class.java, bet)
        assertEquals("等待开奖: 等待开奖 等待", state(a))
        a.tap(R.id.upgradeWaitBtn)
        assertEquals(game("guess_apple_pro", bet), next(a)!!.getStringExtra("url"))
        a = detail(OrderDetailActivity::class.java, wx)
        assertEquals(listOf("微信支付", "￥29.00", "￥29.0"), a.texts(R.id.payWay, R.id.realPrice, R.id.textTotal))
        a.tap(R.id.upgradeBtn)
        tapIn(R.id.egg)
        assertEquals(game("zadan_pro", wx), next(a)!!.getStringExtra("url"))
        a = detail(OrderDetailActivity::class.java, shipped)
        assertEquals(listOf("已发货: 查看物流 确认收货", View.GONE), listOf(state(a), a.findViewById<View>(R.id.upgradeItem).visibility))
        a.tap(R.id.btnConfirm); confirm()
        waitFor("the receipt") { a.isFinishing }
        assertEquals(listOf("交易成功", 3), listOf(toast(), status(shipped)))
        a = detail(OrderDetailActivity::class.java, shipped)
        assertEquals("已完成: 查看物流 评价", state(a))
        a.tap(R.id.btnEvaluate)
        assertEquals("PublishEvaluateActivity $shipped", next(a)!!.opens("orderId"))
        review(shipped)
        assertEquals("已评价: 查看物流", state(detail(OrderDetailActivity::class.java, shipped)))
    }

    @Test
    fun theOrdinaryDetailFollowsStatusAndWayOfPayment() {
        signIn()
        val paid = wxPaid(4)
        val done = received(16)
        var a = detail(OrdinaryOrderDetailActivity::class.java, paid)
        assertEquals(listOf("待发货: 提醒发货 退换", "微信支付"), listOf(state(a), a.text(R.id.payWay)))
        a.tap(R.id.btnRemind)
        assertEquals("商家已经接到您的申请，请耐心等候哦", toast())
        a.tap(R.id.backGoods)
        assertEquals("OrdinaryBackGoodsActivity $paid", next(a)!!.opens())
        a = detail(OrdinaryOrderDetailActivity::class.java, done)
        assertEquals("已完成: 查看物流 评价", state(a))
        a.tap(R.id.btnLogistics)
        assertEquals(server.t("orders")[done]!!.get("shipFormId").asInt, next(a)!!.getIntExtra("shipFormId", 0))
        review(done)
        assertEquals("已评价: 查看物流", state(detail(OrdinaryOrderDetailActivity::class.java, done)))
        a = launch(OrdinaryOrderDetailActivity::class.java, Intent().putExtra("id", 999))
        waitFor("the refusal") { toast() == "订单不存在" }
        assertEquals("", a.text(R.id.orderStatus))
    }

    @Test
    fun leavingTheDetailBeforeItLoadsLeavesNoCrashBehind() {
        signIn()
        val id = order(20)
        left(OrderDetailActivity::class.java, Intent().putExtra("id", id))
        assertEquals("待发货", detail(OrderDetailActivity::class.java, id).text(R.id.orderStatus))
    }

    @Test
    fun logisticsShowsTheCourierTheNumberAndTheSteps() {
        signIn()
        val id = order(8)
        server.ship(id, "顺丰速运", "SF123456", "卖家已发货", "快件已揽收")
        server.track(id, "快件到达深圳")
        val (list, rv) = orders(3, "电热水壶")
        row(rv, "电热水壶").tap(R.id.btnLogistics)
        val a = launch(LogisticsActivity::class.java, next(list))
        val steps = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the steps") { rows(steps).size == 3 }
        assertEquals(listOf("顺丰速运", "运单号: SF123456", "快件到达深圳", "快件已揽收", "卖家已发货"), a.texts(R.id.textExpressName, R.id.textOrderId) + seen(steps))
        launch(LogisticsActivity::class.java, Intent().putExtra("shipFormId", 99))
        waitFor("the refusal") { toast() == "暂无物流信息" }
    }
}
