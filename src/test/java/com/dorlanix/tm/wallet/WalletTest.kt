/*
 * Tests the wallet's screens against the in-process mall server. It covers the balance page and
 * where it leads, the paged money records with their labels, signs and colours, and the game
 * earnings. It also covers withdrawal to a bank card and a top-up paid by WeChat. Server state is
 * set up with helpers such as record, playGame and card, or by writing the user's row directly.
 * The tests then drive the screens, wait for the app's calls and read back the balance and the
 * tables. Picker results are forwarded by hand with receiveResult, and WeChat answers are handed
 * to WXPayEntryActivity directly.
 */
package com.dorlanix.tm.wallet

import android.content.Intent
import android.graphics.Color
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.BankCardActivity
import com.dorlanix.tm.ui.activity.ChargeActivity
import com.dorlanix.tm.ui.activity.ChargeSuccessActivity
import com.dorlanix.tm.ui.activity.ExtractMoneyActivity
import com.dorlanix.tm.ui.activity.ExtractSuccessActivity
import com.dorlanix.tm.ui.activity.H5GameActivity
import com.dorlanix.tm.ui.activity.MyEarningsActivity
import com.dorlanix.tm.ui.activity.MyWalletActivity
import com.dorlanix.tm.ui.activity.MyWalletDetailActivity
import com.dorlanix.tm.ui.activity.PayWayActivity
import com.dorlanix.tm.util.TimeUtils
import com.dorlanix.tm.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import mallserver.finishGame
import mallserver.obj
import mallserver.playGame
import mallserver.record
import mallserver.set
import mallserver.wxNotify
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class WalletTest : Wallets() {

    @Test
    fun walletShowsTheBalanceAndOpensDetailTopUpAndWithdrawal() {
        signIn()
        user["money"] = 1234.5
        val w = launch(MyWalletActivity::class.java, fromMine(R.id.mywallet))
        // The balance shows two decimals, while the withdrawal screen gets the plain value,
        // 1234.5.
        waitFor("the balance") { w.findViewById<TextView>(R.id.balance).text == "1234.50" }
        w.findViewById<View>(R.id.walletDetail).performClick()
        opened(w, MyWalletDetailActivity::class.java)
        w.findViewById<View>(R.id.walletCharge).performClick()
        opened(w, ChargeActivity::class.java)
        w.findViewById<View>(R.id.walletExtract).performClick()
        assertEquals("1234.5", opened(w, ExtractMoneyActivity::class.java).getStringExtra("price"))
    }

    @Test
    fun moneyRecordsPageAndRefreshWithLabelsSignsAndColours() {
        signIn()
        val statuses = listOf(0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 3)
        // Record i has amount 10 + i. The list is newest first, so it shows i = 10 (status 3,
        // +20.00) at row 0 and i = 9 (status 10, +19.00) at row 1.
        statuses.forEachIndexed { i, s -> server.record(1, s, 10.0 + i) }
        val a = launch(MyWalletDetailActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        val first = rows(rv, 10)
        val date = TimeUtils().stampToDate(server.t("moneyRecords").rows[0].get("createdDate").asLong)
        assertEquals(listOf("充值", date, "+20.00"), first[0])
        assertEquals(listOf("取消提现", date, "+19.00"), first[1])
        // Status 9 at row 2, status 6 at row 5 and status 1 at row 9 are debits and carry a minus
        // sign.
        assertEquals(listOf("申请提现", date, "-18.00"), first[2])
        assertEquals(listOf("转盘下注", date, "-15.00"), first[5])
        assertEquals(listOf("微信支付", date, "-11.00"), first[9])
        val money = { i: Int -> rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.money).currentTextColor }
        // Credits and debits get different colours: row 0 is a credit and row 2 is a debit.
        assertEquals(Color.parseColor("#1AAD19"), money(0))
        assertEquals(Color.parseColor("#FF5000"), money(2))
        later()
        // The eleventh record, i = 0 with status 0, arrives only with the second page.
        assertEquals(listOf("在线支付", date, "-10.00"), rows(rv, 11)[10])
        server.record(1, 7, 99.0)
        // The refresh is started the way a swipe starts it, and it must end with the spinner off
        // and the new status-7 record first.
        a.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
        a.onRefresh()
        later()
        waitFor("the refreshed first page") { texts(rv).contains("+99.00") }
        assertEquals(listOf("转盘收益", date, "+99.00"), rows(rv, 10)[0])
        assertFalse(a.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing)
    }

    @Test
    fun earningsShowTheGameMoneyAndOpenDetailAndWithdrawal() {
        // Two accounts play the level-2 game and the last game is finished, so the signed-in
        // account has game money to show.
        server.playGame("13800000000", 2, 300); server.playGame("13800000001", 2, 100)
        server.finishGame(server.t("games").rows.last().get("id").asInt)
        signIn()
        val a = launch(MyEarningsActivity::class.java, fromMine(R.id.myearnings))
        waitFor("money2") { a.findViewById<TextView>(R.id.balance).text == "110" }
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        val date = TimeUtils().stampToDate(server.t("gameMoneyRecords").rows[0].get("createdDate").asLong)
        // One earnings row: the level, the rank, the date and the amount won.
        assertEquals(listOf("2级赛场", "第1名", date, "+60"), rows(rv, 1)[0])
        a.findViewById<View>(R.id.detail).performClick()
        opened(a, MyWalletDetailActivity::class.java)
        a.findViewById<View>(R.id.extractMoney).performClick()
        assertEquals("110", opened(a, ExtractMoneyActivity::class.java).getStringExtra("price"))
    }

    @Test
    fun withdrawalWaitsForTheBalanceWhichAnExpiredSessionDoesNotGet() {
        signIn()
        // With every session dropped, the balance never loads, and without it the withdrawal tap
        // opens nothing.
        server.sessions.clear()
        val w = launch(MyWalletActivity::class.java)
        w.findViewById<View>(R.id.walletExtract).performClick()
        assertEquals(null, next(w))
    }

    @Test
    fun earningsLoadTheFirstPageOnceSoTheNextPageFollowsIt() {
        signIn()
        (1..15).forEach { server.t("gameMoneyRecords").add(obj("userId" to 1, "rank" to 1, "level" to 2, "money" to it)) }
        val rv = launch(MyEarningsActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        rows(rv, 10)
        // Gives a second first-page load, if one were made, time to arrive before the next page is
        // asked for.
        Thread.sleep(300); idle()
        later()
        assertEquals("+5", rows(rv, 11)[10][3])
    }

    private fun extract(price: String = "1000") =
        launch(ExtractMoneyActivity::class.java, Intent().putExtra("price", price))

    /** Chooses the first bank card in BankCardActivity as opened from the withdrawal screen. */
    private fun chooseCard(e: ExtractMoneyActivity) {
        e.findViewById<View>(R.id.card).performClick()
        // The card picker is opened for a result; its result code and intent are fed back to the
        // withdrawal screen.
        val pick = opened(e, BankCardActivity::class.java)
        val b = launch(BankCardActivity::class.java, pick)
        rows(b.findViewById(R.id.recyclerView), 1)
        tap(b.findViewById(R.id.recyclerView), 0)
        assertTrue(b.isFinishing)
        shadowOf(e).receiveResult(pick, shadowOf(b).resultCode, shadowOf(b).resultIntent)
    }

    @Test
    fun withdrawToAChosenCard() {
        signIn()
        card()
        val e = extract()
        assertEquals("可提现金额1000元", e.findViewById<TextView>(R.id.ableMoney).text.toString())
        e.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        e.findViewById<View>(R.id.allMoney).performClick()
        assertEquals("1000", e.findViewById<EditText>(R.id.moneyEdit).text.toString())
        assertTrue(e.findViewById<View>(R.id.next).isEnabled)
        chooseCard(e)
        assertEquals("工商银行储蓄卡(1234)", e.findViewById<TextView>(R.id.card).text.toString())
        // Withdrawing 300 of 1000 leaves 700, one withdrawal row and one money record of status 9.
        type(e.findViewById(R.id.moneyEdit), "300")
        e.findViewById<View>(R.id.next).performClick()
        waitFor("the success screen") { e.isFinishing }
        val ok = launch(ExtractSuccessActivity::class.java, opened(e, ExtractSuccessActivity::class.java))
        assertEquals("￥300", ok.findViewById<TextView>(R.id.money).text.toString())
        assertEquals(700.0, user.get("money").asDouble, 0.001)
        assertEquals(300, server.t("withdrawals").rows.single().get("money").asInt)
        assertEquals(9, server.t("moneyRecords").rows.single().get("status").asInt)
    }

    @Test
    fun withdrawalNeedsTheAgreementACardAnAmountAboveZeroAndEnoughMoney() {
        signIn()
        card()
        val e = extract()
        // The checks run in order: the agreement enables the button, then a card is required, then
        // an amount above zero is checked on the device, and last comes the server's balance
        // check.
        val next = e.findViewById<View>(R.id.next)
        type(e.findViewById(R.id.moneyEdit), "5")
        assertFalse(next.isEnabled)
        e.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        type(e.findViewById(R.id.moneyEdit), "0")
        // Zero still enables next; it is refused only on tap, after the card check.
        assertTrue(next.isEnabled)
        next.performClick()
        assertEquals("请选择银行卡", toast())
        chooseCard(e)
        next.performClick()
        assertEquals("提现金额必须大于0", toast())
        type(e.findViewById(R.id.moneyEdit), "1001")
        next.performClick()
        waitFor("the server's answer") { toast() == "可提现金额不足" }
        assertFalse(e.isFinishing)
        assertTrue(server.t("withdrawals").rows.isEmpty())
    }

    /** Pays the charge order of a PayWayActivity with WeChat up to WeChat's answer [errCode]. */
    private fun payByWeChat(pay: PayWayActivity, errCode: Int) {
        pay.findViewById<View>(R.id.weChatPay).performClick()
        pay.findViewById<View>(R.id.confirm).performClick()
        assertTrue(dialogTexts().contains("\"优品购\"想要打开\"微信支付\""))
        // Counts the prepays first, so the wait below sees the one this payment made.
        val n = server.t("prepays").rows.size
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_dialog_ok).performClick()
        waitFor("the prepay order") { server.t("prepays").rows.size > n }
        // On success the server is told of the payment before the app hears the answer.
        if (errCode == 0) server.wxNotify()
        val wx = launch(WXPayEntryActivity::class.java)
        wx.onResp(PayResp().also { it.errCode = errCode })
        assertTrue(wx.isFinishing)
    }

    @Test
    fun topUpFromTheGamePageThroughWeChatPay() {
        signIn()
        val game = launch(H5GameActivity::class.java, Intent().putExtra("url", "about:blank"))
        // The game page's diamond top-up opens ChargeActivity.
        game.addDiamond()
        val c = launch(ChargeActivity::class.java, opened(game, ChargeActivity::class.java))
        assertFalse(c.findViewById<View>(R.id.next).isEnabled)
        type(c.findViewById(R.id.moneyEdit), "100")
        c.findViewById<View>(R.id.next).performClick()
        waitFor("the charge order") { c.isFinishing }
        val order = server.t("chargeOrders").rows.single()
        val toPay = opened(c, PayWayActivity::class.java)
        // The charge order's id travels in the orderCollectionId extra, and the wallet option is
        // hidden for a charge.
        assertEquals(order.get("id").asString, toPay.getStringExtra("orderCollectionId"))
        val pay = launch(PayWayActivity::class.java, toPay)
        assertEquals(View.GONE, pay.findViewById<View>(R.id.walletPay).visibility)
        payByWeChat(pay, 0)
        assertEquals("支付成功", toast())
        val done = launch(ChargeSuccessActivity::class.java, opened(pay, ChargeSuccessActivity::class.java))
        assertEquals("¥ 100", done.findViewById<TextView>(R.id.pay_total).text.toString())
        // 1000 + 100 = 1100, recorded as a status-3 money record.
        assertEquals(1100.0, user.get("money").asDouble, 0.001)
        assertEquals(3, server.t("moneyRecords").rows.single().get("status").asInt)
    }

    @Test
    fun aCancelledOrFailedWeChatPayLeavesTheChargeUnpaid() {
        signIn()
        val id = server.call("UserService/saveChargeOrder", obj("session" to server.sessionOf("13800000000"), "money" to 50)).asJsonObject.get("id").asString
        // -2 and -1 are the WeChat SDK's user-cancel and common-error codes; each try opens a
        // fresh pay screen that stays open.
        for ((code, msg) in listOf(-2 to "支付取消", -1 to "支付失败")) {
            val pay = launch(PayWayActivity::class.java, Intent().putExtra("money", "50").putExtra("orderCollectionId", id).putExtra("isCharge", true))
            payByWeChat(pay, code)
            assertEquals(msg, toast())
            assertEquals(null, next(pay))
            assertFalse(pay.isFinishing)
        }
        // Neither answer pays the charge: the balance stays at 1000 and the order keeps status 0.
        assertEquals(1000.0, user.get("money").asDouble, 0.001)
        assertEquals(0, server.t("chargeOrders").rows.single().get("status").asInt)
    }
}
