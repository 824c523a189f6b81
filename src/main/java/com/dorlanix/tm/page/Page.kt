/*
 * Passes each scroll change of this ScrollView to at most one listener, after the framework has
 * handled it.
 */
package com.dorlanix.tm.page

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * A vertical scroll page of a PageContainer that reports its scroll position.
 */
class Page(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private var scrollChangeListener: ScrollChangeListener? = null

    /**
     * Replaces any earlier listener; the parameter is non-null, so a listener can't be cleared.
     */
    fun setScrollChangeListener(listener: ScrollChangeListener) {
        scrollChangeListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Runs after super, so the listener sees the new scroll position.
        scrollChangeListener?.onScrollChanged(this, l, t, oldl, oldt)
    }

    interface ScrollChangeListener {
        fun onScrollChanged(view: Page?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }
}
