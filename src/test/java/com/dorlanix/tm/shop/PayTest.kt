/*
 * Tests PayWayActivity and PaySuccessActivity against the in-process mall server. Orders are
 * created directly through the server route. The pay screen is then opened with the extras and the
 * signed-in user it expects, and a way of paying is chosen and confirmed. Wallet tests type the
 * pay password into the popup and check the balance, the order status and the money record. WeChat
 * tests hand a PayResp to WXPayEntryActivity and check which screen opens next. The last test
 * checks PaySuccessActivity's labels, its game links and its dialogs.
 */
package com.dorlanix.tm.shop

import android.content.Intent
import android.widget.EditText
import com.dorlanix.tm.App
import com.dorlanix.tm.Configure
import com.dorlanix.tm.Constant
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.bean.UserBean
import com.dorlanix.tm.ui.activity.*
import com.dorlanix.tm.wxapi.WXPayEntryActivity
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import mallserver.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PayTest : ShopCase() {

    /** An unpaid order collection of [count] × the product, to the default address; its id. */
    private fun order(productId: Int, count: Int = 1, propertyId: Int = 0) = api("saveOrderCollection", "productId" to productId,
        "count" to count, "productPropertyId" to propertyId, "addressId" to 1).asJsonObject.getAsJsonObject("orderCollection")["id"].asString

    /** The pay screen as the confirm screen opens it, the user loaded as the app's start leaves it. */
    private fun payWay(id: String, money: String): PayWayActivity {
        App.user = Gson().fromJson(api("loginBySession").toString(), UserBean::class.java)
        return launch(PayWayActivity::class.java, Intent().putExtra("money", money).putExtra("orderCollectionId", id).putExtra("isCharge", false))
    }

    private fun PayWayActivity.pay(way: Int) {
        // Selects the way of paying first, because confirm acts on whichever way is selected at
        // that moment.
        click(way)
        click(R.id.confirm)
    }

    private fun password(p: String) {
        // Entering the full password is what submits it; settle then waits for the pay call and
        // every call that follows from it.
        popup().findViewById<EditText>(R.id.payPs).setText(p)
        settle()
    }

    private fun opened(i: Intent?) = i?.component?.className

    @Test
    fun theWalletPaysWithThePayPasswordAndRecordsTheMoney() {
        signIn()
        val id = order(3, 2)      // 2 × 229
        val a = payWay(id, "458.0")
        a.pay(R.id.walletPay)
        password("123456")
        val done = next(a)!!
        val order = rows("orders").single()
        // 2 × 229 = 458.0 is passed on together with the wallet way, the saved order's id and a
        // productType of 2.
        assertEquals(listOf(PaySuccessActivity::class.java.name, "458.0", Constant.PAY_WAY_WALLET, order.i("id"), 2), listOf(opened(done),
            done.getStringExtra("money"), done.getIntExtra("type", 0), done.getIntExtra("orderId", 0), done.getIntExtra("productType", 0)))
        assertEquals(listOf(1, 0), listOf(order.i("status"), order.i("payType")))
        // The wallet started at 1000, so 1000 − 458 = 542. The order moves to status 1, and one
        // money record of status 0 holds the amount with two decimals.
        assertEquals(542.0, server.t("users")[1]!!.d("money"))
        assertEquals(listOf(0 to "458.00"), rows("moneyRecords").map { it.i("status") to it.s("money") })
        assertTrue(a.isFinishing)
    }

    @Test
    fun aWrongPasswordOrTooSmallABalanceStopsTheWalletAndWithoutAPayPasswordItLeadsToSettingOne() {
        signIn()
        // Product 1 with property 2 is priced 3499.0.
        val a = payWay(order(1, 1, 2), "3499.0")    // more than the 1000 in the wallet
        a.pay(R.id.walletPay)
        // A wrong password is rejected first. Only the right one reaches the balance check, and
        // neither changes the balance or the order.
        password("654321")
        assertEquals("支付密码错误", toast())
        password("123456")
        assertEquals("余额不足，请先充值", toast())
        assertNull(next(a))
        assertEquals(1000.0, server.t("users")[1]!!.d("money"))
        assertEquals(0, rows("orders").single().i("status"))
        // Choosing Alipay only asks to open the outside app; confirming opens no screen.
        a.pay(R.id.aliPay)
        assertEquals("\"优品购\"想要打开\"支付宝\"", dialogTexts()[0])
        dialogOk()
        assertNull(next(a))

        // The second account has no pay password, so the wallet asks for one to be set, and
        // confirming leads to PayPsSettingActivity.
        signIn("13800000001")
        val b = payWay("1", "1.0")
        b.pay(R.id.walletPay)
        assertEquals("请设置支付密码", dialogTexts()[0])
        dialogOk()
        assertEquals(PayPsSettingActivity::class.java.name, opened(next(b)))
    }

    @Test
    fun weChatPaysAndItsAnswerToTheEntryScreenOpensPaySuccess() {
        signIn()
        val id = order(3)
        val a = payWay(id, "229.0")
        a.pay(R.id.weChatPay)
        assertEquals("\"优品购\"想要打开\"微信支付\"", dialogTexts()[0])
        // Confirming makes the app request a prepay. settle waits for that call, so the prepay
        // row, keyed by the order id, exists before the answer is given.
        dialogOk()
        settle()
        val prepay = rows("prepays").single()
        assertEquals(id, prepay.s("refId"))
        val entry = launch(WXPayEntryActivity::class.java)
        // The answer carries the prepay id the server issued. With ERR_OK, the entry screen
        // reports success and closes, and the still-open pay screen opens PaySuccessActivity.
        entry.onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK; prepayId = prepay.s("prepayid") })
        assertEquals("支付成功", toast())
        assertTrue(entry.isFinishing)
        val done = next(a)!!
        assertEquals(listOf(PaySuccessActivity::class.java.name, "229.0", Constant.PAY_WAY_WECHAT),
            listOf(opened(done), done.getStringExtra("money"), done.getIntExtra("type", 0)))
        assertTrue(a.isFinishing)
    }

    @Test
    fun aCancelledOrFailedWeChatAnswerOnlySaysSo() {
        signIn()
        val a = payWay(order(3), "229.0")
        // Each answer opens a fresh entry screen. The pay screen is checked only after both
        // answers, to show that neither moved it on.
        for ((code, text) in listOf(BaseResp.ErrCode.ERR_USER_CANCEL to "支付取消", BaseResp.ErrCode.ERR_COMM to "支付失败")) {
            val entry = launch(WXPayEntryActivity::class.java)
            entry.onResp(PayResp().apply { errCode = code })
            assertEquals(text, toast())
            assertTrue(entry.isFinishing)
        }
        assertNull(next(a))
        assertFalse(a.isFinishing)
    }

    @Test
    fun paySuccessShowsAmountAndWayAndLeadsToTheUpgradeGamesAndTheOrders() {
        signIn()
        // Pays product 20 directly through the wallet route, so the order exists and the success
        // screen can link to it.
        api("payOrderCollection", "orderCollectionId" to order(20), "payPassword" to "123456")    // an upgradable product at 199
        val orderId = rows("orders").single().i("id")!!
        val a = launch(PaySuccessActivity::class.java, Intent().putExtra("money", "199.0").putExtra("type", Constant.PAY_WAY_WALLET)
            .putExtra("orderId", orderId).putExtra("productType", 1))
        assertEquals("¥ 199.0", a.text(R.id.pay_total))
        assertEquals("我的钻石", a.text(R.id.payWay))
        a.click(R.id.goOrder)
        assertEquals(MyOrderActivity::class.java.name, opened(next(a)))
        // For productType 1 the screen shows the upgrade dialog. Each game opens H5GameActivity at
        // its base URL plus the session, the order id and the platform. Tapping upgrade brings the
        // dialog back for the next game.
        for ((game, url) in listOf(R.id.egg to Api.EGGURL, R.id.apple to Api.APPLEURL)) {
            ShadowDialog.getLatestDialog().findViewById<android.view.View>(game).performClick()
            val h5 = next(a)!!
            assertEquals(H5GameActivity::class.java.name, opened(h5))
            assertEquals("$url/?sessionid=${Configure.SESSION}&orderid=$orderId&platform=1", h5.getStringExtra("url"))
            a.click(R.id.upgrade)
        }

        // Without an orderId and paid by WeChat, the screen only shows a notice, and its confirm
        // leads to the orders list.
        val w = launch(PaySuccessActivity::class.java, Intent().putExtra("money", "229.0").putExtra("type", Constant.PAY_WAY_WECHAT))
        assertEquals("微信", w.text(R.id.payWay))
        assertEquals("微信购买可升级商品可在订单页面进行升级", dialogTexts()[0])
        dialogOk()
        assertEquals(MyOrderActivity::class.java.name, opened(next(w)))
    }
}
