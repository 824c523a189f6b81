/*
 * Builds a dialog that shows a caller-supplied view as a full-width panel pinned to the bottom of
 * the screen, with its size set once during construction.
 */
package com.dorlanix.tm.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import mlxy.utils.Dev

class MyDialog(context: Context,themeResId: Int,var view: View): Dialog(context, themeResId) {

    /**
     * Runs after the primary constructor has stored view, so init can pass it to setContentView.
     */
    init {
        init(context);
    }

    private fun init(context: Context){
        setContentView(view);

        val window: Window? = window;
        if (window == null) {
            throw NullPointerException();
        }
        val params: WindowManager.LayoutParams = window.attributes;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = Dev.dp2px(context, 350f);
        window.attributes = params;
        window.setGravity(Gravity.BOTTOM);
    }

}
