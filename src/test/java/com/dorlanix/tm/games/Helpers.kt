package com.dorlanix.tm.games

import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.dorlanix.tm.App
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.Configure
import com.dorlanix.tm.bean.UserBean
import com.google.gson.Gson
import mallserver.a
import mallserver.i
import mallserver.o
import mallserver.obj
import mallserver.s
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lays [v] out on a tall screen, so that every row of a list (and its load-more footer) is bound; gives its texts. */
internal fun AppTest.shown(v: View): List<String> {
    v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    v.layout(0, 0, 1080, 20000)
    return texts(v)
}

/** Runs what is posted, then lets [ms] of the main thread's time pass (the screens' delayed loads and countdowns). */
internal fun later(ms: Long) = shadowOf(Looper.getMainLooper()).run { idle(); idleFor(Duration.ofMillis(ms)) }

internal fun ImageView.shows(res: Int) = drawable?.constantState == context.resources.getDrawable(res, null).constantState

/** The signed-in user loaded as MainActivity leaves it (loginBySession). */
internal fun AppTest.loadUser() {
    App.user = Gson().fromJson(server.call("UserService/loginBySession", obj("session" to Configure.SESSION)).toString(), UserBean::class.java)
}

/** A paid order of an upgradeable product (零食小礼包), as the shop leaves it; its id. */
internal fun AppTest.upgradeOrder(phone: String = "13800000000"): Int {
    val s = server.sessionOf(phone)
    val c = server.call("UserService/saveOrderCollection", obj("session" to s, "productId" to 25, "count" to 1, "addressId" to 1)).asJsonObject.o("orderCollection")!!
    server.call("UserService/payOrderCollection", obj("session" to s, "orderCollectionId" to c.s("id"), "payPassword" to "123456"))
    return c.a("orders")!![0].asJsonObject.i("id")!!
}
