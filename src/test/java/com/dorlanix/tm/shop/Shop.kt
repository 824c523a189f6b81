package com.dorlanix.tm.shop

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.Configure
import com.dorlanix.tm.R
import com.lzy.okgo.OkGo
import mallserver.obj
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** What the shop's tests share: server calls as the signed-in user, waiting for the app's calls, rows, taps. */
abstract class ShopCase : AppTest() {
    fun api(route: String, vararg kv: Pair<String, Any?>) = server.call("UserService/$route", obj("session" to Configure.SESSION, *kv))

    fun rows(table: String) = server.t(table).rows

    /** Idles until every call the app made (and every call their answers made) is answered and handled. */
    fun settle() {
        val d = OkGo.getInstance().okHttpClient.dispatcher()
        waitFor("the app's calls") { d.runningCallsCount() == 0 && run { idle(); d.runningCallsCount() == 0 } }
    }

    /** Runs what the app puts off for a second (its Handler().postDelayed), with the frames before it. */
    fun later() = shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

    /** The intent as the opened screen gets it: the system passes its extras through a Parcel. */
    fun Intent.delivered(): Intent {
        val p = Parcel.obtain()
        writeToParcel(p, 0)
        p.setDataPosition(0)
        return Intent.CREATOR.createFromParcel(p).also { p.recycle(); it.setExtrasClassLoader(javaClass.classLoader) }
    }

    fun lay(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 4000)
    }

    fun RecyclerView.row(i: Int): View {
        lay(this)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** The content of the popup window shown last, laid out as the screen would. */
    fun popup(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.also { lay(it) }

    /** The first view in [root]'s tree that [ok] accepts. */
    fun find(root: View, ok: (View) -> Boolean): View? = if (ok(root)) root else (root as? ViewGroup)?.let { g ->
        (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), ok) }.firstOrNull() }

    /** Taps the view showing [text]. */
    fun tap(root: View, text: String) {
        val v = find(root) { it is TextView && it.text.toString() == text }
        assertNotNull("no view shows $text", v)
        v!!.performClick()
    }

    fun dialogOk() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_dialog_ok).performClick()

    /** Picks province, city and county in the region selector of the open dialog. */
    fun pickRegion(vararg names: String) {
        val list = find(ShadowDialog.getLatestDialog().window!!.decorView) { it is ListView } as ListView
        for (name in names) {
            val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        }
    }
}
