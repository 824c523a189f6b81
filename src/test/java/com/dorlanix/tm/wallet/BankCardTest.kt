/*
 * Tests the bank card screens against the in-process mall server. It covers BankCardActivity's
 * paged list, the detail screen with masked owner data and its unbinding dialog, and
 * BankCardAddActivity's three-page form. The add flow moves through the ViewPager's fragments and
 * picks a region in the dialog's list. It then asks for an SMS code, whose countdown is run by
 * idling the main looper, and finally checks the saved row and the reloaded list. The list is
 * built with a controller so tests can cycle its lifecycle to trigger a reload.
 */
package com.dorlanix.tm.wallet

import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.BankCardActivity
import com.dorlanix.tm.ui.activity.BankCardAddActivity
import com.dorlanix.tm.ui.activity.BankCardDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class BankCardTest : Wallets() {

    /**
     * Keeps the controller rather than the activity, so a test can pause, stop, restart and resume
     * the screen after changing the server.
     */
    private fun list() = Robolectric.buildActivity(BankCardActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BankCardActivity::class.java)).setup()

    @Test
    fun bankCardsPageOpenTheMaskedDetailAndUnbindAfterTheDialog() {
        signIn()
        (1..11).forEach { card("62220202000012%02d".format(it)) }
        val ctl = list()
        val rv = ctl.get().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("工商银行储蓄卡", "6222020200001211"), rows(rv, 10)[0])
        later()
        assertEquals(listOf("工商银行储蓄卡", "6222020200001201"), rows(rv, 11)[10])
        tap(rv, 0)
        val d = launch(BankCardDetailActivity::class.java, opened(ctl.get(), BankCardDetailActivity::class.java))
        // The detail comes from the server, so the test waits for it; the card type shows the last
        // four digits of the card number.
        waitFor("the card") { d.findViewById<TextView>(R.id.cardType).text == "工商银行储蓄卡(1211)" }
        // The owner's name keeps only its last character, and the phone keeps its first three and
        // last four digits.
        assertEquals("*三", d.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("139****5678", d.findViewById<TextView>(R.id.phone).text.toString())
        d.findViewById<View>(R.id.delete).performClick()
        assertTrue(dialogTexts().contains("确定解除绑定吗"))
        // Cancel must leave the card bound. Only the second delete, once confirmed, unbinds it and
        // closes the screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_dialog_cancel).performClick()
        d.findViewById<View>(R.id.delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_dialog_ok).performClick()
        waitFor("the unbinding") { d.isFinishing }
        assertEquals(10, server.t("bankingCards").rows.size)
        // Cycling the lifecycle makes the list reload; 1211 is gone, so 1210 is now first.
        ctl.pause().stop().restart().resume()
        waitFor("the reloaded list") { rows(rv, 10)[0][1] == "6222020200001210" }
    }

    /**
     * Returns the view of one of the add screen's page fragments; the !! fails when that fragment
     * has not yet created its view.
     */
    private fun page(add: BankCardAddActivity, i: Int) = add.mFragments[i].view!!

    /** Picks the named place in the open region picker. */
    private fun pick(name: String) {
        // Clicks by position with no item view, so only the list's click listener sees the choice.
        val lv = listIn(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it) == name }
        lv.performItemClick(null, i, i.toLong())
    }

    /**
     * Depth-first search for the first ListView in the tree, returning null when there is none.
     */
    private fun listIn(v: View): ListView? = v as? ListView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { listIn(g.getChildAt(it)) }.firstOrNull() }

    @Test
    fun addACardInThreeStepsConfirmedByTheSmsCode() {
        signIn()
        val ctl = list()
        ctl.get().findViewById<View>(R.id.addBankCard).performClick()
        val add = launch(BankCardAddActivity::class.java, opened(ctl.get(), BankCardAddActivity::class.java))
        val pager = add.findViewById<ViewPager>(R.id.viewPager)
        val one = page(add, 0)
        one.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        type(one.findViewById(R.id.cardNoEdit), "6227003320005678")
        one.findViewById<View>(R.id.nextStep).performClick()
        assertEquals(1, pager.currentItem)
        val two = page(add, 1)
        type(two.findViewById(R.id.cardTypeEdit), "建设银行储蓄卡")
        type(two.findViewById(R.id.bankName), "南山支行")
        type(two.findViewById(R.id.nameEdit), "李四")
        type(two.findViewById(R.id.idCardEdit), "440301199001011234")
        type(two.findViewById(R.id.phoneEdit), "13912345678")
        // Step two stays disabled until the bank's region is picked.
        assertFalse(two.findViewById<View>(R.id.nextStep).isEnabled)
        two.findViewById<View>(R.id.bankAddress).performClick()
        pick("广东省"); pick("深圳市"); pick("南山区")
        assertEquals("广东省深圳市南山区", two.findViewById<TextView>(R.id.bankAddress).text.toString())
        two.findViewById<View>(R.id.nextStep).performClick()
        assertEquals(2, pager.currentItem)
        val three = page(add, 2)
        // Asks for the SMS code; once it is sent, the button counts down in seconds and stays
        // disabled.
        three.findViewById<View>(R.id.getCode).performClick()
        waitFor("the SMS code") { server.lastCode("13912345678") != null }
        idle()
        assertTrue(Regex("\\d+s").matches(three.findViewById<TextView>(R.id.getCode).text))
        assertFalse(three.findViewById<View>(R.id.getCode).isEnabled)
        val code = server.lastCode("13912345678")!!
        // Types a code that is sure to differ from the real one: 222222 if the real code is
        // 111111, and 111111 otherwise.
        type(three.findViewById(R.id.codeEdit), if (code == "111111") "222222" else "111111")
        three.findViewById<View>(R.id.nextStep).performClick()
        waitFor("the server's answer") { toast() == "验证码错误" }
        assertFalse(add.isFinishing)
        // Runs sixty seconds of main-looper time, so the countdown ends and the button offers a
        // new request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("重新获取", three.findViewById<TextView>(R.id.getCode).text.toString())
        type(three.findViewById(R.id.codeEdit), code)
        three.findViewById<View>(R.id.nextStep).performClick()
        waitFor("the saved card") { add.isFinishing }
        assertEquals("添加银行卡成功", toast())
        val c = server.t("bankingCards").rows.single()
        // Province and city come from the region picker, and the branch (subbrance) comes from the
        // bankName field; the county that was picked is not among the fields checked.
        assertEquals(listOf("6227003320005678", "建设银行储蓄卡", "李四", "440301199001011234", "13912345678", "广东省", "深圳市", "南山支行"),
            listOf("cardNumber", "cardType", "realname", "idcard", "phone", "province", "city", "subbrance").map { c.get(it).asString })
        ctl.pause().stop().restart().resume()
        assertEquals(listOf("建设银行储蓄卡", "6227003320005678"), rows(ctl.get().findViewById(R.id.recyclerView), 1)[0])
    }

    @Test
    fun theAgreementTickedAfterTheCardNumberEnablesTheNextStep() {
        signIn()
        val one = page(launch(BankCardAddActivity::class.java), 0)
        type(one.findViewById(R.id.cardNoEdit), "6227003320005678")
        assertFalse(one.findViewById<View>(R.id.nextStep).isEnabled)
        one.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        assertTrue(one.findViewById<View>(R.id.nextStep).isEnabled)
        one.findViewById<CheckBox>(R.id.checkBox).isChecked = false
        assertFalse(one.findViewById<View>(R.id.nextStep).isEnabled)
    }

    @Test
    fun theCodeCannotBeAskedForWithoutAPhone() {
        signIn()
        val add = launch(BankCardAddActivity::class.java)
        // Jumps straight to page three by its tab, so no phone was ever entered on page two.
        add.findViewById<TabLayout>(R.id.tab).getTabAt(2)!!.select()
        page(add, 2).findViewById<View>(R.id.getCode).performClick()
        assertEquals("请输入手机号", toast())
        // The button stays enabled because no countdown started.
        assertTrue(page(add, 2).findViewById<View>(R.id.getCode).isEnabled)
    }
}
