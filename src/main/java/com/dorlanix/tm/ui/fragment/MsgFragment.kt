/*
 * Shows a message screen whose three buttons each open another activity. initView binds the
 * buttons and attaches click handlers; the third goes through LoginUtil.checkLogin, whose callback
 * passes the session value to ServiceActivity. getLayoutId supplies the layout whose view IDs
 * initView looks up.
 */
package com.dorlanix.tm.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.ProductActivityActivity
import com.dorlanix.tm.ui.activity.ServiceActivity
import com.dorlanix.tm.ui.activity.TrackMsgActivity
import com.dorlanix.tm.util.LoginUtil

class MsgFragment : BaseFragment() {

    /**
     * These are set only in initView; reading them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var btnHuodong: TextView
    lateinit var btnTongzi: TextView
    lateinit var btnKefu: TextView

    /**
     * Each read goes through the Preference delegate, so the value passed in the login callback is
     * fetched when the callback runs, not cached by this fragment.
     */
    var session: String by Preference("session", "")

    companion object {
        val MSG = "MSG"

        fun newInstance(): MsgFragment {
            val fragment = MsgFragment()
            // An empty Bundle gives the fragment non-null arguments.
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {

        btnHuodong = view.findViewById(R.id.btnHuodong)
        btnTongzi = view.findViewById(R.id.btnTongzi)
        btnKefu = view.findViewById(R.id.btnKefu)
        btnHuodong.setOnClickListener {
            startActivity(Intent(mActivity, ProductActivityActivity::class.java))
        }
        btnTongzi.setOnClickListener {
            startActivity(Intent(mActivity, TrackMsgActivity::class.java))
        }
        // Customer service is only opened once the user is logged in
        btnKefu.setOnClickListener {
            LoginUtil.checkLogin(
                mActivity,
                LoginUtil.LoginForCallBack {
                    ServiceActivity.goServiceActivity(mActivity, session)
                }
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.msg_fragment
    }

    override fun lazyLoad() {
    }

}
