/*
 * PopupWindowBuilder's setters write straight into one CustomPopWindow, and create() turns those
 * fields into a PopupWindow. The size, view, touch and animation settings are copied into the
 * window at create(). The dimming flag and alpha are read again at each show and each dismissal.
 * Showing goes through the wrapper, which dims before showing; every dismissal restores full
 * opacity before the caller's listener runs.
 */
package com.dorlanix.tm.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.dorlanix.tm.setBackgroundAlpha

/**
 * A PopupWindow set up through PopupWindowBuilder. It is focusable, so an EditText in it gets the
 * keyboard; with enableBackgroundDark the activity is dimmed to bgDarkAlpha while it shows.
 */
class CustomPopWindow private constructor(private val context: Context) {
    /**
     * Width and height are passed unchanged to PopupWindow, so they are either px or LayoutParams
     * constants.
     */
    private var width = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT
    private var contentView: View? = null
    private var outsideTouchable = false
    private var onDismissListener: PopupWindow.OnDismissListener? = null
    /**
     * -1 means the PopupWindow keeps its default animation.
     */
    private var animationStyle = -1
    private var backgroundDark = false
    private var bgDarkAlpha = 0.7f
    /**
     * Set only in build(), which create() calls before it hands the instance out.
     */
    private lateinit var popupWindow: PopupWindow

    private fun build(): CustomPopWindow {
        val pw = PopupWindow(contentView, width, height, true)
        // A transparent drawable, so only the content view's own drawing is visible.
        pw.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        pw.isOutsideTouchable = outsideTouchable
        if (animationStyle != -1) pw.animationStyle = animationStyle
        // Runs however the popup closes, so dimming is always undone before onDismissListener is
        // called.
        pw.setOnDismissListener {
            if (backgroundDark) context.setBackgroundAlpha(1f)
            onDismissListener?.onDismiss()
        }
        popupWindow = pw
        return this
    }

    /**
     * Called before the window shows; the dismiss listener in build() undoes it.
     */
    private fun darken() {
        if (backgroundDark) context.setBackgroundAlpha(bgDarkAlpha)
    }

    fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int): CustomPopWindow {
        darken()
        popupWindow.showAtLocation(parent, gravity, x, y)
        return this
    }

    fun showAsDropDown(anchor: View, xOff: Int, yOff: Int, gravity: Int): CustomPopWindow {
        darken()
        popupWindow.showAsDropDown(anchor, xOff, yOff, gravity)
        return this
    }

    fun dissmiss() {
        popupWindow.dismiss()
    }

    class PopupWindowBuilder(context: Context) {
        private val window = CustomPopWindow(context)

        fun size(width: Int, height: Int) = apply { window.width = width; window.height = height }

        fun setView(view: View) = apply { window.contentView = view }

        fun setOutsideTouchable(touchable: Boolean) = apply { window.outsideTouchable = touchable }

        fun setOnDissmissListener(listener: PopupWindow.OnDismissListener) = apply { window.onDismissListener = listener }

        fun setAnimationStyle(style: Int) = apply { window.animationStyle = style }

        fun enableBackgroundDark(dark: Boolean) = apply { window.backgroundDark = dark }

        fun setBgDarkAlpha(alpha: Float) = apply { window.bgDarkAlpha = alpha }

        /**
         * Each call builds a new PopupWindow into the same CustomPopWindow, replacing the earlier
         * one.
         */
        fun create(): CustomPopWindow = window.build()
    }
}
