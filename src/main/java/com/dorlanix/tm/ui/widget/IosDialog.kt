package com.dorlanix.tm.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dorlanix.tm.R

/**
 * Centered dialog showing the given view. It closes only through dismiss(), not by back or an
 * outside tap. The companion shows the app's confirm dialog (message, 确定 and 取消).
 */
class IosDialog(context: Context, themeResId: Int, view: View) : Dialog(context, themeResId) {

    init {
        setContentView(view)
        setCancelable(false)
    }

    companion object {
        private var dialog: IosDialog? = null

        fun showIosDialog(context: Context, msg: String, okListener: View.OnClickListener) {
            showIosDialog(context, msg, okListener, null)
        }

        /**
         * 确定 calls okListener and leaves closing to it (through dismissDialog); 取消 closes the
         * dialog, then calls cancelListener if given. A dialog still open from before is closed.
         */
        fun showIosDialog(context: Context, msg: String, okListener: View.OnClickListener, cancelListener: View.OnClickListener?) {
            dismissDialog()
            val view = LayoutInflater.from(context).inflate(R.layout.widget_ios_dialog, null)
            view.findViewById<TextView>(R.id.ios_dialog_msg).text = msg
            view.findViewById<TextView>(R.id.ios_dialog_ok).setOnClickListener(okListener)
            view.findViewById<TextView>(R.id.ios_dialog_cancel).setOnClickListener {
                dismissDialog()
                cancelListener?.onClick(it)
            }
            val d = IosDialog(context, R.style.customDialog, view)
            dialog = d
            d.show()
        }

        fun dismissDialog() {
            dialog?.let { if (it.isShowing) it.dismiss() }
            dialog = null
        }
    }
}
