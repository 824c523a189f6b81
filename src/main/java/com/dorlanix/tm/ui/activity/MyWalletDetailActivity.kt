/*
 * Shows the user's money records as a list that pages ten at a time, with pull-to-refresh and
 * load-more at the end. Both getDetail and getDetailMore post the session plus an opts object
 * holding skip and take. getDetail resets the list to the first page, and getDetailMore appends
 * the next one. The shared skip field holds the offset of the next page. Each gesture disables the
 * other one until its request ends, so a refresh and a load-more do not overlap.
 */
package com.dorlanix.tm.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.widget.TextView

import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.MoneyRecordBean
import com.dorlanix.tm.bean.MoneyRecordList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.obtainColor
import com.dorlanix.tm.ui.widget.EmptyListView
import com.dorlanix.tm.util.TimeUtils

import kotlinx.android.synthetic.main.activity_mywallet_detail.*
import org.json.JSONObject

class MyWalletDetailActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    var session by Preference("session", "")

    /**
     * Offset of the next page. getDetail sets it to 0 and its success moves it to 10, and each
     * non-empty load-more adds 10, so after two more pages it is 30.
     */
    var skip: Int = 0

    /**
     * The adapter holds this same ArrayList, so it is changed in place and then announced with
     * notifyDataSetChanged. Assigning a new list would detach it from the adapter.
     */
    var list = ArrayList<MoneyRecordBean>()

    var adapter = WalletDetailAdapter(R.layout.item_money_record, list)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mywallet_detail)

        initView()
        getDetail()
    }

    private fun initView() {

        back.setOnClickListener { finish() }

        swipeLayout.setOnRefreshListener(this)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // The adapter shows this view while the list is empty, for example when the first page
        // returns no records.
        adapter.setEmptyView(EmptyListView.getEmptyView(this, "还没有钻石明细哦", R.mipmap.wallet_detail_empty))
        adapter.setLoadMoreView(CustomLoadMoreView())
        // The adapter calls onLoadMoreRequested when the user scrolls to the end of recyclerView.
        adapter.setOnLoadMoreListener(this, recyclerView)

        recyclerView.adapter = adapter

    }

    // 获取钻石明细
    fun getDetail() {
        // The offset is reset before the request so a refresh always starts from the first page.
        skip = 0
        val json = JSONObject()
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)
        json.put("session", session)
        json.put("opts", opts)
        OkGo.post<String>(Api.findUserMoneyRecordList()).upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        val walletDetailList = Gson().fromJson(response, MoneyRecordList::class.java)
                        // Cleared rather than appended to, so a refresh replaces the earlier pages
                        // instead of duplicating them.
                        list.clear()
                        list.addAll(walletDetailList.list)
                        skip += 10
                        adapter.notifyDataSetChanged()
                        // Turns load-more back on after onRefresh turned it off; the fail branch
                        // does the same.
                        adapter.setEnableLoadMore(true)
                        swipeLayout.isRefreshing = false
                    }

                    override fun onFail(info: String) {
                        centerToast(this@MyWalletDetailActivity, info)
                        adapter.setEnableLoadMore(true)
                        swipeLayout.isRefreshing = false
                    }

                })
    }

    // 加载更多
    fun getDetailMore() {
        val json = JSONObject()
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)
        json.put("session", session)
        json.put("opts", opts)
        OkGo.post<String>(Api.findUserMoneyRecordList()).upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        val walletDetailList = Gson().fromJson(response, MoneyRecordList::class.java)
                        // An empty page means there are no more records. loadMoreEnd stops further
                        // load-more requests, and skip stays unchanged.
                        if (walletDetailList.list.isEmpty()) {
                            adapter.loadMoreEnd()
                            // Turns pull-to-refresh back on after onLoadMoreRequested turned it
                            // off; every branch of this callback does this.
                            swipeLayout.isEnabled = true
                        } else {
                            list.addAll(walletDetailList.list)
                            adapter.notifyDataSetChanged()
                            adapter.loadMoreComplete()
                            swipeLayout.isEnabled = true
                            // Moves forward a fixed 10 per page, whatever number of records came
                            // back.
                            skip += 10
                        }
                    }

                    override fun onFail(info: String) {
                        centerToast(this@MyWalletDetailActivity, info)
                        swipeLayout.isEnabled = true
                        // skip is not advanced here, so a retried load-more asks for the same
                        // offset again.
                        adapter.loadMoreFail()
                    }

                })
    }

    override fun onRefresh() {
        // Load-more is turned off while the refresh runs, and getDetail's callbacks turn it back
        // on. The request itself starts after a one-second delay.
        adapter.setEnableLoadMore(false)
        Handler().postDelayed({
            getDetail()
        }, 1000)
    }

    override fun onLoadMoreRequested() {
        // Pull-to-refresh is turned off while the next page loads, and the request starts after a
        // one-second delay.
        swipeLayout.isEnabled = false
        Handler().postDelayed({
            getDetailMore()
        }, 1000)
    }

    class WalletDetailAdapter(layoutResId: Int, data: List<MoneyRecordBean>) :
            BaseQuickAdapter<MoneyRecordBean, BaseViewHolder>(layoutResId, data) {

        @SuppressLint("SetTextI18n")
        override fun convert(helper: BaseViewHolder, item: MoneyRecordBean) {
            // createdDate is converted to a Long and turned into display text by
            // TimeUtils.stampToDate.
            helper.getView<TextView>(R.id.time).text = TimeUtils().stampToDate(item.createdDate.toLong())

            // 支付状态
            when (item.status) {
                // Status codes without a branch in these blocks, such as 5, get no status text,
                // sign or colour.
                0 -> helper.getView<TextView>(R.id.status).text = "在线支付"
                1 -> helper.getView<TextView>(R.id.status).text = "微信支付"
                2 -> helper.getView<TextView>(R.id.status).text = "支付宝支付"
                3 -> helper.getView<TextView>(R.id.status).text = "充值"
                4 -> helper.getView<TextView>(R.id.status).text = "我的收益"
                6 -> helper.getView<TextView>(R.id.status).text = "转盘下注"
                7 -> helper.getView<TextView>(R.id.status).text = "转盘收益"
                8 -> helper.getView<TextView>(R.id.status).text = "退款成功"
                9 -> helper.getView<TextView>(R.id.status).text = "申请提现"
                10 -> helper.getView<TextView>(R.id.status).text = "取消提现"
            }

            // Statuses 0, 1, 2, 6 and 9 get a leading "-", and 3, 4, 7, 8 and 10 get a "+". For
            // example, status 6 with money 20 shows as "-20" if money prints as 20.
            when (item.status) {
                0 -> helper.getView<TextView>(R.id.money).text = "-" + item.money.toString()
                1 -> helper.getView<TextView>(R.id.money).text = "-" + item.money.toString()
                2 -> helper.getView<TextView>(R.id.money).text = "-" + item.money.toString()
                3 -> helper.getView<TextView>(R.id.money).text = "+" + item.money.toString()
                4 -> helper.getView<TextView>(R.id.money).text = "+" + item.money.toString()
                6 -> helper.getView<TextView>(R.id.money).text = "-" + item.money.toString()
                7 -> helper.getView<TextView>(R.id.money).text = "+" + item.money.toString()
                8 -> helper.getView<TextView>(R.id.money).text = "+" + item.money.toString()
                9 -> helper.getView<TextView>(R.id.money).text = "-" + item.money.toString()
                10 -> helper.getView<TextView>(R.id.money).text = "+" + item.money.toString()
            }

            when (item.status) {
                // The colour follows the same grouping as the sign: minus rows use price_color and
                // plus rows use green.
                0, 1, 2, 6, 9 -> helper.getView<TextView>(R.id.money).setTextColor(obtainColor(mContext, R.color.price_color))
                3, 4, 7, 8, 10 -> helper.getView<TextView>(R.id.money).setTextColor(obtainColor(mContext, R.color.green))
            }
        }

    }

}
