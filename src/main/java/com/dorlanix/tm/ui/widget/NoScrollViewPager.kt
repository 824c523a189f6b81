/*
 * A ViewPager that reacts to touch only when a private flag allows it; otherwise both touch hooks
 * short-circuit to false before the parent pager sees the event.
 */
package com.dorlanix.tm.ui.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class NoScrollViewPager : ViewPager {
    /**
     * Stays false in this class, so swipes do nothing.
     */
    private var isPagingEnabled: Boolean = false

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return this.isPagingEnabled && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return this.isPagingEnabled && super.onInterceptTouchEvent(event)
    }
}
