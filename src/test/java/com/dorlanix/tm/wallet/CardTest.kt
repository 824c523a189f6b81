/*
 * Tests recharge cards: the paged MyCouponActivity list of bought cards, and buying a card in
 * ConversionActivity from the home grid through the pay password popup. Purchases go either
 * straight to the server's buyCard route or through the screen. The tests then read the user's
 * balance, the money record and the cards table.
 */
package com.dorlanix.tm.wallet

import android.support.v7.widget.RecyclerView
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.ConversionActivity
import com.dorlanix.tm.ui.activity.MainActivity
import com.dorlanix.tm.ui.activity.MyCouponActivity
import com.dorlanix.tm.ui.fragment.HomeFragment
import com.dorlanix.tm.ui.widget.PayPwdEditText
import mallserver.obj
import mallserver.set
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class CardTest : Wallets() {

    /**
     * Buys as the signed-in account directly on the server, using the pay password the wallet
     * tests also accept.
     */
    private fun buy(money: Int) = server.call("UserService/buyCard",
        obj("session" to server.sessionOf("13800000000"), "payPassword" to "123456", "money" to money)).asJsonObject

    /**
     * The texts a card row shows, in order: an empty first text, then the amount, the number and
     * the secret.
     */
    private fun cardRow(c: com.google.gson.JsonObject) =
        listOf("", "￥" + c.get("money").asInt, "卡号: " + c.get("number").asString, "卡密码: " + c.get("secret").asString)

    @Test
    fun myCardsPageWithAmountNumberAndSecret() {
        signIn()
        val bought = listOf(30, 50, 100, 30, 50, 30, 30, 50, 30, 30, 200).map { buy(it) }
        val a = launch(MyCouponActivity::class.java, fromMine(R.id.coupon))
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Newest first: row 0 is the last card bought, and the first card shows up at row 10 only
        // after later() loads the next page.
        assertEquals(cardRow(bought[10]), rows(rv, 10)[0])
        later()
        assertEquals(cardRow(bought[0]), rows(rv, 11)[10])
    }

    /** Taps the card of [position] in ConversionActivity and types [password] into the pay password box. */
    private fun tapAndPay(a: ConversionActivity, position: Int, password: String) {
        tap(a.findViewById(R.id.recyclerView), position)
        val box = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // Completing the password closes the popup, which is how the test knows the password was
        // submitted.
        assertTrue(box.isShowing)
        box.contentView.findViewById<PayPwdEditText>(R.id.payPs).setText(password)
        assertFalse(box.isShowing)
    }

    @Test
    fun buyARechargeCardFromTheHomeGridWithThePayPassword() {
        signIn()
        val main = launch(MainActivity::class.java)
        val grid = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().gridView
        // The fourth cell of the home grid leads to ConversionActivity.
        grid.adapter.getView(3, null, grid).performClick()
        val a = launch(ConversionActivity::class.java, opened(main, ConversionActivity::class.java))
        val cells = rows(a.findViewById(R.id.recyclerView), 6)
        assertEquals(listOf("30元充值卡", "50元充值卡", "100元充值卡", "200元充值卡", "300元充值卡", "500元充值卡"), cells.map { it[0] })
        // Each cell shows a name, an amount and a price; cell 2 is the 100 card.
        assertEquals(listOf("100元充值卡", "100", "（￥100）"), cells[2])
        tapAndPay(a, 2, "123456")
        waitFor("the purchase") { toast() == "购买成功，请在我的卡券中查看" }
        // 1000 − 100 = 900, recorded as a single status-0 money record. The card gets a 16-digit
        // number and an 8-digit secret.
        assertEquals(900.0, user.get("money").asDouble, 0.001)
        assertEquals(listOf(0, "100.00"), server.t("moneyRecords").rows.single().let { listOf(it.get("status").asInt, it.get("money").asString) })
        val c = server.t("cards").rows.single()
        assertTrue(Regex("\\d{16}").matches(c.get("number").asString) && Regex("\\d{8}").matches(c.get("secret").asString))
        val mine = launch(MyCouponActivity::class.java)
        assertEquals(cardRow(c), rows(mine.findViewById(R.id.recyclerView), 1)[0])
    }

    @Test
    fun aWrongPayPasswordOrTooSmallABalanceBuysNothing() {
        signIn()
        val a = launch(ConversionActivity::class.java)
        rows(a.findViewById(R.id.recyclerView), 6)
        tapAndPay(a, 0, "654321")
        waitFor("the server's answer") { toast() == "支付密码错误" }
        // Lowers the balance below the 30 the first card costs, so the right password then fails
        // on funds.
        user["money"] = 20
        tapAndPay(a, 0, "123456")
        waitFor("the server's answer") { toast() == "余额不足，请先充值" }
        assertEquals(20.0, user.get("money").asDouble, 0.001)
        assertTrue(server.t("cards").rows.isEmpty() && server.t("moneyRecords").rows.isEmpty())
    }
}
