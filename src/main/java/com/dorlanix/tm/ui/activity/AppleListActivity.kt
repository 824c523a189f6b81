/*
 * Lists the user's apple-guess bets in pages of 10, with pull-to-refresh and scroll-to-load-more.
 * getData resets skip to 0 and replaces the list, and getDataMore appends the page at the current
 * skip. Both post the session with an opts object to the same endpoint. Each gesture waits one
 * second before it sends its request and disables the other gesture until its callback runs.
 * AppleAdapter renders the list that the activity changes in place.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.AppleBean
import com.dorlanix.tm.bean.AppleList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.EmptyListView
import org.json.JSONObject

class AppleListActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Read and written through Preference under key "session" with default "", and sent unchanged
     * in every request body.
     */
    var session by Preference("session", "")
    /**
     * Offset of the next page to fetch: it is 10 after a refresh, and each non-empty load-more
     * adds 10, so the third page requests skip 20.
     */
    var skip = 0
    var list = ArrayList<AppleBean>()
    var adapter = AppleAdapter(R.layout.apple_item, list)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apple_list)

        initView()
        getData()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(this)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        adapter.setEmptyView(EmptyListView.getEmptyView(this, "暂无退换货订单", R.mipmap.order_empty))
        adapter.setLoadMoreView(CustomLoadMoreView())
        adapter.setOnLoadMoreListener(this, findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

    }

    fun getData() {
        skip = 0
        val obj = JSONObject()
        val opts = JSONObject()
        obj.put("session", session)
        opts.put("skip", skip)
        opts.put("take", 10)
        obj.put("opts", opts)

        OkGo.post<String>(Api.getMyGuessAppleBets()).upJson(obj).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                val bean = Gson().fromJson(response, AppleList::class.java)
                // Copies the page-level expect onto every bet, so the adapter can show it for bets
                // that have no guessAppleRecord.
                bean.list.forEach { item ->
                    item.expect = bean.expect
                }
                list.clear()
                list.addAll(bean.list)
                // skip was reset to 0 at the start of getData, so this leaves 10, the offset of
                // the second page.
                skip += 10
                adapter.notifyDataSetChanged()
                adapter.setEnableLoadMore(true)
                findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
            }

            override fun onFail(info: String) {
                centerToast(this@AppleListActivity, info)
                adapter.setEnableLoadMore(true)
                findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
            }
        })
    }


    private fun getDataMore() {

        val obj = JSONObject()
        val opts = JSONObject()
        obj.put("session", session)
        opts.put("skip", skip)
        opts.put("take", 10)
        obj.put("opts", opts)

        OkGo.post<String>(Api.getMyGuessAppleBets()).upJson(obj).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                val bean = Gson().fromJson(response, AppleList::class.java)
                bean.list.forEach { item ->
                    item.expect = bean.expect
                }
                // An empty page marks the end, so loadMoreEnd stops further requests and skip is
                // not advanced.
                if (bean.list.isEmpty()) {
                    adapter.loadMoreEnd()
                    findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = true
                    return
                }
                list.addAll(bean.list)
                adapter.notifyDataSetChanged()
                adapter.loadMoreComplete()
                findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = true
                // Advanced only after a non-empty page, so a failed or empty fetch retries the
                // same offset.
                skip += 10
            }

            override fun onFail(info: String) {
                centerToast(this@AppleListActivity, info)
                findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = true
                adapter.loadMoreFail()
            }
        })
    }

    override fun onRefresh() {
        // Turned off so scrolling cannot start getDataMore while the refresh is pending, and
        // getData turns it back on in both callbacks.
        adapter.setEnableLoadMore(false)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                getData()
            }
        }, 1000)
    }

    override fun onLoadMoreRequested() {
        // Blocks pull-to-refresh until getDataMore's callback re-enables it in every branch.
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = false
        Handler().postDelayed(object : Runnable {
            override fun run() {
                getDataMore()
            }
        }, 1000)
    }

    class AppleAdapter(layoutResId: Int, data: MutableList<AppleBean>) : BaseQuickAdapter<AppleBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: AppleBean) {

            // An upgrade of 1 shows the success icon and 2 shows the fail icon, and any other
            // value clears the image with resource 0.
            if (item.order.upgrade == 1) {
                helper.getView<ImageView>(R.id.status)?.setImageResource(R.mipmap.apple_success)
            } else if (item.order.upgrade == 2) {
                helper.getView<ImageView>(R.id.status)?.setImageResource(R.mipmap.apple_fail)
            } else {
                helper.getView<ImageView>(R.id.status)?.setImageResource(0)
            }
            // digit is shown 1-based, so digit 0 gives "1号篮子 - ".
            val buffer = StringBuffer((item.digit + 1).toString() + "号篮子 - ")
            // bigsmall "0" and "1" map to 小 and 大, and null, empty or other values add nothing.
            // oddeven below works the same way with 奇 and 偶, so digit 2 with "1" and "0" reads
            // "3号篮子 - 大奇".
            if (item.bigsmall != null && item.bigsmall.isNotEmpty()) {
                if (item.bigsmall == "0") {
                    buffer.append("小")
                } else if (item.bigsmall == "1") {
                    buffer.append("大")
                }
            }


            if (item.oddeven != null && item.oddeven.isNotEmpty()) {
                if (item.oddeven == "0") {
                    buffer.append("奇")
                } else if (item.oddeven == "1") {
                    buffer.append("偶")
                }
            }
            helper.setText(R.id.choose, buffer)

            // A missing guessAppleRecord means the round has not been drawn, so the number comes
            // from the expect that the activity copied in. Otherwise the record's own expect and
            // opencode are shown.
            if (item.guessAppleRecord == null) {
                helper.setText(R.id.num, item.expect)
                helper.setText(R.id.result, "等待开奖")
                helper.setText(R.id.time, "未开奖")
            } else {
                helper.setText(R.id.num, item.guessAppleRecord.expect)
                helper.setText(R.id.result, item.guessAppleRecord.opencode)
                helper.setText(R.id.time, "已开奖")
            }

        }
    }
}
