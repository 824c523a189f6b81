package com.dorlanix.tm.page

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Scroller

/**
 * Holds two pages, each as high as the container, the second below the first; one shows at a
 * time. Dragging up at the end of the first page or down at the top of the second moves between
 * them (a drag past a sixth of the height turns the page), as do backToTop() and scrollToBottom().
 */
class PageContainer(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    private val scroller = Scroller(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var page = 0
    private var downY = 0f
    private var dragging = false
    private var onPageChanged: PageBehavior.OnPageChanged? = null

    fun setOnPageChanged(listener: PageBehavior.OnPageChanged) {
        onPageChanged = listener
    }

    fun backToTop() = moveTo(0)

    fun scrollToBottom() = moveTo(1)

    private fun moveTo(target: Int) {
        scroller.forceFinished(true)
        scroller.startScroll(0, scrollY, 0, target * height - scrollY, 400)
        postInvalidateOnAnimation()
        if (target == page) return
        page = target
        if (target == 0) onPageChanged?.toTop() else onPageChanged?.toBottom()
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.currY)
            postInvalidateOnAnimation()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        for (i in 0 until childCount) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).layout(0, i * height, width, (i + 1) * height)
        }
        if (scroller.isFinished) scrollTo(0, page * height)
    }

    /** Whether a drag by dy (positive downwards) should move the container rather than a page. */
    private fun canDrag(dy: Float): Boolean {
        if (childCount < 2 || Math.abs(dy) < touchSlop) return false
        return if (page == 0) dy < 0 && !getChildAt(0).canScrollVertically(1)
        else dy > 0 && !getChildAt(1).canScrollVertically(-1)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (!dragging) dragging = canDrag(ev.y - downY)
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) dragging = canDrag(ev.y - downY)
                if (dragging) {
                    scroller.forceFinished(true)
                    scrollTo(0, (page * height - (ev.y - downY)).toInt().coerceIn(0, height))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    val turned = Math.abs(scrollY - page * height) > height / 6
                    moveTo(if (turned) 1 - page else page)
                }
                dragging = false
            }
        }
        return true
    }
}
