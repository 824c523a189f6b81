/*
 * Small Context helpers for toasts, dp-to-pixel conversion, resource lookups and window dimming.
 * Plain top-level twins take the Context as an argument and call the matching extension. None of
 * them keeps state.
 */
package com.dorlanix.tm

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

fun Context.dp2px(dpValue: Float): Int {
    val scale = resources.displayMetrics.density
    // Adding 0.5 before truncation rounds to the nearest pixel: 10dp at density 1.5 is 15.0 + 0.5
    // = 15.5, which truncates to 15, while 7dp is 10.5 + 0.5 = 11.0, which gives 11.
    return (dpValue * scale + 0.5f).toInt()
}

fun Context.centerToast(msg : String){
    // The Toast is created on the application context, but its layout is inflated from the calling
    // context, so the styling follows the caller.
    val centerToast = Toast(applicationContext).apply {
        setGravity(Gravity.CENTER, 0, 0)
        duration = Toast.LENGTH_SHORT
        val view = LayoutInflater.from(this@centerToast).inflate(R.layout.toast_center_view, null).apply {
            findViewById<TextView>(R.id.text).text = msg
        }

        setView(view)
    }
    centerToast.show()
}

fun Context.obtainDrawable(id:Int) :Drawable? = ContextCompat.getDrawable(this,id)

fun Context.obtainColor(id: Int) = ContextCompat.getColor(this,id)

private inline fun <reified T> jsonToBean(json: String): T {
    val gson = Gson()
    return gson.fromJson(json, T::class.java)
}

/**
 * Only an Activity has a window here; any other Context is ignored. Writing the attributes back is
 * the step that applies the new alpha.
 */
fun Context.setBackgroundAlpha(bgAlpha: Float){
    if (this is Activity){
        val lp: WindowManager.LayoutParams = window.attributes
        lp.alpha = bgAlpha
        window.attributes = lp
    }
}

// Twins with the Context as first argument, as most callers write them; the JVM names keep them
// apart from the extensions.
@JvmName("centerToastOf") fun centerToast(context: Context, msg: String) = context.centerToast(msg)
@JvmName("dp2pxOf") fun dp2px(context: Context, dpValue: Float) = context.dp2px(dpValue)
@JvmName("obtainColorOf") fun obtainColor(context: Context, id: Int) = context.obtainColor(id)
@JvmName("obtainDrawableOf") fun obtainDrawable(context: Context, id: Int) = context.obtainDrawable(id)
@JvmName("setBackgroundAlphaOf") fun setBackgroundAlpha(context: Context, bgAlpha: Float) = context.setBackgroundAlpha(bgAlpha)
