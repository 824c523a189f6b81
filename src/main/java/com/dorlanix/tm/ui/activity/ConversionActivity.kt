/*
 * Shows a two-column grid of fixed recharge cards and lets the user buy one with a pay password.
 * The card list is built locally from three parallel companion arrays; pull-to-refresh rebuilds
 * that same list after a one-second delay. Tapping a card opens a bottom popup holding the
 * password field. When entry finishes, the card's price, the stored session and the password are
 * posted as JSON to the card purchase endpoint, and the result is shown as a centered toast. The
 * popup dims the window while open, and its dismiss listener restores full opacity.
 */
package com.dorlanix.tm.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.ConversionBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.ui.adapter.ConversionAdapter
import com.dorlanix.tm.ui.widget.CustomPopWindow
import com.dorlanix.tm.ui.widget.PayPwdEditText

import kotlinx.android.synthetic.main.activity_conversion.*

import org.json.JSONObject

class ConversionActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * The three arrays are parallel: index i of urls, names and prices describes one card, so
         * they must keep the same length and order, because getData and the item click handler
         * both index them by position.
         */
        val urls = arrayOf(R.mipmap.charge_card1, R.mipmap.charge_card2, R.mipmap.charge_card3, R.mipmap.charge_card4, R.mipmap.charge_card5, R.mipmap.charge_card6)
        val names = arrayOf("30元充值卡", "50元充值卡", "100元充值卡", "200元充值卡", "300元充值卡", "500元充值卡")
        val prices = arrayOf(30, 50, 100, 200, 300, 500)
    }

    lateinit var mPayPsPopWindow: CustomPopWindow
    var mDataList = arrayListOf<ConversionBean>()
    val adapter = ConversionAdapter(R.layout.home_item, mDataList)
    /**
     * Delegated to Preference under the key "session" with an empty default; payCard reads it when
     * building the request.
     */
    var session: String by Preference("session", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversion)
        initView()
        getData()
    }

    private fun initView() {
        back.setOnClickListener {
            finish()
        }
        back_top.setOnClickListener { recyclerView.smoothScrollToPosition(0) }
        // Show the back-to-top button only while resting away from the first item
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The cast holds because the GridLayoutManager set in this method extends
                // LinearLayoutManager.
                val firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (firstVisibleItem == 0)
                        back_top.visibility = View.INVISIBLE
                    else
                        back_top.visibility = View.VISIBLE
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    back_top.visibility = View.INVISIBLE
                }
            }
        })
        swipeLayout.setOnRefreshListener(this)
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))

        recyclerView.layoutManager = GridLayoutManager(this, 2)
        adapter.openLoadAnimation()

        adapter.setOnItemClickListener { _, _, position ->
            showPasswordInput(prices[position])
        }
        recyclerView.adapter = adapter
    }

    private fun getData() {
        mDataList.clear()
        for (i in urls.indices) {
            mDataList.add(ConversionBean(urls[i], prices[i], names[i]))
        }
    }

    override fun onRefresh() {
        adapter.setEnableLoadMore(false)
        // Load-more stays disabled during the one-second wait and is switched back on after the
        // list is rebuilt and the spinner is stopped.
        Handler().postDelayed({
            getData()
            swipeLayout.isRefreshing = false
            adapter.setEnableLoadMore(true)
        }, 1000)
    }

    private fun showPasswordInput(money: Int) {
        val contentView = layoutInflater.inflate(R.layout.pay_ps_view, null)
        val etPs = contentView.findViewById<PayPwdEditText>(R.id.payPs)
        contentView.findViewById<ImageView>(R.id.dismiss).setOnClickListener { mPayPsPopWindow.dissmiss() }
        etPs.initStyle(R.drawable.pay_ps_edit_bg, 6, 0.33f, R.color.pay_ps_edit_color, R.color.title_text, 30)
        etPs.setOnTextFinishListener(object : PayPwdEditText.OnTextFinishListener {
            override fun onFinish(password: String) {
                // The purchase request is sent before the popup closes, so the dismiss listener's
                // opacity reset runs while the request is in flight.
                payCard(money, password)
                mPayPsPopWindow.dissmiss()
            }

            override fun noFinish() {}
        })
        // mPayPsPopWindow is lateinit; the dismiss click and the finish callback above only read
        // it when triggered, which happens after this assignment.
        mPayPsPopWindow = CustomPopWindow.PopupWindowBuilder(this)
                .size(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(380f))
                .setView(contentView)
                .setOutsideTouchable(true)
                .setOnDissmissListener { setBackgroundAlpha(1f) }
                .setAnimationStyle(R.style.pop_style).create().showAtLocation(recyclerView, Gravity.BOTTOM, 0, 0)
        // The window is dimmed to 30% opacity after showing the popup; the dismiss listener passed
        // to the builder sets it back to 1.
        setBackgroundAlpha(0.3f)
    }

    private fun payCard(money: Int, password: String) {
        val json = JSONObject()
        json.put("session", session)
        json.put("payPassword", password)
        json.put("money", money)
        // On success a fixed confirmation message is shown; on failure the info text passed to
        // onFail is shown instead.
        OkGo.post<String>(Api.buyCard()).upJson(json).execute(object : MyCallback() {
            override fun onSuccess(response: String?) {
                this@ConversionActivity.centerToast("购买成功，请在我的卡券中查看")
            }

            override fun onFail(info: String) {
                this@ConversionActivity.centerToast(info)
            }
        })
    }

    private fun setBackgroundAlpha(bgAlpha: Float) {
        val window = getWindow()
        val lp = window.getAttributes()
        lp.alpha = bgAlpha
        // Changing alpha on the attributes object has no effect until it is passed back through
        // setAttributes.
        window.setAttributes(lp)
    }
}
