package com.dorlanix.tm.ui.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * TextView whose compound drawable can be set at a given size in px. position: 0 left, 1 top,
 * 2 right, 3 bottom; the other positions keep their drawables.
 */
class DrawableTextView : AppCompatTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setDrawable(position: Int, drawable: Drawable?, width: Int, height: Int) {
        drawable?.setBounds(0, 0, width, height)
        val drawables = compoundDrawables
        drawables[position] = drawable
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])
    }
}
