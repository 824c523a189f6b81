package com.dorlanix.tm.catalogue

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.R
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Helpers of the catalogue tests: the clock, taps and drags, list rows, paging to the end. */
abstract class CatalogueTest : AppTest() {
    fun later(ms: Long = 1000) { idle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }

    /** A finger going down at the view's middle, moving by dy in slow steps (no fling), and up. */
    fun touch(v: View, dy: Int = 0) {
        val t = SystemClock.uptimeMillis()
        val x = v.width / 2f
        var y = v.height * (if (dy == 0) 0.5f else 0.8f)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        if (dy != 0) for (k in 1..11) { if (k <= 10) y += dy / 10f; v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 150, MotionEvent.ACTION_MOVE, x, y, 0)) }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1800, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    fun opened(a: Activity, cls: Class<*>): Intent = next(a)!!.also { assertEquals(cls.name, it.component!!.className) }

    fun opens(a: Activity, id: Int, cls: Class<*>): Intent { click(a, id); return opened(a, cls) }

    fun productId(i: Intent) = i.getIntExtra("ProductId", 0)

    fun shown(v: View) = texts(v).filter { it.isNotEmpty() }

    fun count(list: RecyclerView) = list.adapter!!.itemCount

    fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i); idle()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** What a SwipeRefreshLayout calls once its spinner is down (Robolectric draws no frames to end that animation). */
    fun refresh(by: SwipeRefreshLayout.OnRefreshListener) { by.onRefresh(); later() }

    /** Scrolls to the footer, as a user does, and waits for the page it asks for or for the list's end. */
    fun loadMore(list: RecyclerView) {
        val n = count(list)
        list.scrollToPosition(n - 1); idle(); later()
        waitFor("the next page") { count(list) != n || ended(list) }
    }

    fun ended(list: RecyclerView) = list.findViewById<View>(R.id.load_more_end)?.visibility == View.VISIBLE
}
