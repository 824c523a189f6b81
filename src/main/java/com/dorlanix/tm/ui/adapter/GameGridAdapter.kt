/*
 * Serves a grid of image cells whose backgrounds come from the drawable ids in data, and routes a
 * tap by cell position. The first cell opens the H5 game after a login check, the second shows a
 * not-yet-open dialog, and the third and fourth start activities. Positions past 3 have no tap
 * action. getItem and getItemId carry no data, so callers can rely only on the count and the
 * views.
 */
package com.dorlanix.tm.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.ui.activity.ConversionActivity
import com.dorlanix.tm.ui.activity.H5GameActivity
import com.dorlanix.tm.ui.activity.UpgradeActivity
import com.dorlanix.tm.ui.widget.IosDialog
import com.dorlanix.tm.util.LoginUtil

class GameGridAdapter(data: IntArray, context: Context) : BaseAdapter() {

    var mdata = data
    var mContext = context
    var session by Preference("session", "")

    override fun getCount(): Int {
        return mdata.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }


    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A fresh view is inflated on every call and convertView is never reused, which is what
        // the suppressed lint warning flags; passing null as the parent drops the root's layout_
        // attributes.
        val view = LayoutInflater.from(mContext).inflate(R.layout.type_grid_item, null)
        view.findViewById<ImageView>(R.id.image).setBackgroundResource(mdata[position])

        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // position is captured when the view is built, so the cell's index at that time
                // picks the action.
                when (position) {
                    0 -> {
                        LoginUtil.checkLogin(mContext, object : LoginUtil.LoginForCallBack {
                            override fun callBack() {
                                // session is read when the callback runs, so the URL carries the
                                // session current at that moment.
                                H5GameActivity.goWebActivity(Api.ZHUANPANURL + "/?sessionid=" + session + "&platform=1", mContext)
                            }
                        })
                    }
                    1 -> {
                        // The dialog's button only dismisses it.
                        IosDialog.showIosDialog(mContext, "暂未开放", object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                IosDialog.dismissDialog()
                            }

                        })
                    }
                    2 -> {
                        mContext.startActivity(Intent(mContext, UpgradeActivity::class.java))
                    }
                    3 -> {
                        mContext.startActivity(Intent(mContext, ConversionActivity::class.java))
                    }
                }
            }
        })
        return view
    }

}
