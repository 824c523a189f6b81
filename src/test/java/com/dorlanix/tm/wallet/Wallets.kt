package com.dorlanix.tm.wallet

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.chad.library.adapter.base.BaseQuickAdapter
import com.dorlanix.tm.App
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.MainActivity
import mallserver.obj
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The wallet tests' helpers. */
abstract class Wallets : AppTest() {
    val user get() = server.t("users")[1]!!

    fun opened(a: Activity, cls: Class<*>): Intent = next(a)!!.also { assertEquals(cls.name, it.component!!.className) }

    /** Opens an entry of the mine tab as the signed-in user, once MainActivity has loaded App.user. */
    fun fromMine(entry: Int): Intent {
        val main = launch(MainActivity::class.java)
        waitFor("the user") { App.user != null }
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_mine
        idle()
        main.findViewById<View>(entry).performClick()
        return next(main)!!
    }

    /** The texts of the first [n] rows, once the list holds that many. */
    fun rows(rv: RecyclerView, n: Int): List<List<String>> {
        waitFor("$n rows") { (rv.adapter as BaseQuickAdapter<*, *>).data.size >= n }
        rv.measure(0, 0); rv.layout(0, 0, 1080, 30000)
        return (0 until n).map { texts(rv.findViewHolderForAdapterPosition(it)!!.itemView) }
    }

    fun tap(rv: RecyclerView, i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()

    /** Lets the screens' one-second delays before a refresh or a next page pass. */
    fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    fun type(v: View, s: String) = (v as EditText).setText(s)

    fun card(no: String = "6222020200001234") = server.t("bankingCards").add(obj("userId" to 1, "cardNumber" to no,
        "cardType" to "工商银行储蓄卡", "realname" to "张三", "idcard" to "440301199001011234", "phone" to "13912345678"))
}
