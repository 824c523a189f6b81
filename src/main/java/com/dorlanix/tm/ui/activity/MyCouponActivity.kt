/*
 * Shows the user's coupon cards in a paged list. Pull-to-refresh reloads the first page, and
 * reaching the end appends the next one. Both paths post findMyCards with the stored session and
 * opts {skip, take: 10}. getData resets skip and replaces the list, while getDataMore requests
 * from the current skip and appends. Refresh disables load-more and load-more disables the swipe
 * layout, and each request's callbacks turn the other back on.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager

import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.CouponBean
import com.dorlanix.tm.bean.CouponList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.EmptyListView

import kotlinx.android.synthetic.main.my_coupon_activity.*

import org.json.JSONObject

class MyCouponActivity :  AppCompatActivity(),
        SwipeRefreshLayout.OnRefreshListener , BaseQuickAdapter.RequestLoadMoreListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_coupon_activity)

        back.setOnClickListener {
            finish()
        }

        swipeLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The empty view, load-more footer and listener are set before the adapter is attached,
        // and then the first page is fetched.
        adapter.setEmptyView(EmptyListView.getEmptyView(this,"暂无卡券", R.mipmap.coupon_empty))
        adapter.setLoadMoreView(CustomLoadMoreView())
        adapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = adapter
        getData()
    }

    /**
     * Binds one CouponBean per row: money with a yuan sign, and card number and secret with their
     * labels.
     */
    class CouponAdapter (layoutResId: Int, data: MutableList<CouponBean>) : BaseQuickAdapter<CouponBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: CouponBean) {
            helper.setText(R.id.goodsPrice, "￥"+item.money)
            helper.setText(R.id.title, "卡号: "+ item.number)
            helper.setText(R.id.time, "卡密码: "+item.secret)
        }
    }

    var session : String by Preference("session" , "")

    /**
     * Offset of the next page to request. It advances by 10 after each non-empty page, whatever
     * count the server returned.
     */
    var skip = 0

    var list: ArrayList<CouponBean> = ArrayList()
    /**
     * Built on list when the activity is constructed, before onCreate. Both fetch methods change
     * list in place and then call notifyDataSetChanged.
     */
    var adapter: CouponAdapter = CouponAdapter(R.layout.coupon_item, list)

    private fun getData(){
        // A refresh always restarts at the first page. After success skip is 10, so the first
        // load-more asks for skip 10, take 10.
        skip = 0
        val obj = JSONObject()
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)
        obj.put("session", session)
        obj.put("opts", opts)

        OkGo.post<String>(Api.findMyCards())
                .upJson(obj)
                .execute(object : MyCallback(){
                    override fun onSuccess(response: String) {
                        val couponList = Gson().fromJson(response, CouponList::class.java)
                        list.clear()
                        list.addAll(couponList.list)
                        skip += 10
                        adapter.notifyDataSetChanged()
                        adapter.setEnableLoadMore(true)
                        swipeLayout.isRefreshing = false
                    }

                    override fun onFail(info: String) {
                        centerToast(this@MyCouponActivity, info)
                        // Re-enabled on failure too, because onRefresh turned it off.
                        adapter.setEnableLoadMore(true)
                        swipeLayout.isRefreshing = false
                    }
                })
    }

    private fun getDataMore(){
        val obj = JSONObject()
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)
        obj.put("session", session)
        obj.put("opts", opts)

        OkGo.post<String>(Api.findMyCards())
                .upJson(obj)
                .execute(object : MyCallback(){
                    override fun onSuccess(response: String) {
                        val couponList = Gson().fromJson(response, CouponList::class.java)
                        // An empty page ends paging through loadMoreEnd and leaves skip unchanged.
                        // A non-empty page is appended and skip moves on, e.g. from 10 to 20.
                        if(couponList.list.isEmpty()){
                            adapter.loadMoreEnd()
                            swipeLayout.setEnabled(true)
                        } else {
                            list.addAll(couponList.list)
                            adapter.notifyDataSetChanged()
                            adapter.loadMoreComplete()
                            swipeLayout.setEnabled(true)
                            skip += 10
                        }
                    }

                    override fun onFail(info: String) {
                        centerToast(this@MyCouponActivity, info)
                        swipeLayout.setEnabled(true)
                        // skip is not advanced here, so the next attempt asks for the same offset.
                        adapter.loadMoreFail()
                    }
                })
    }

    /*下拉刷新*/
    override fun onRefresh() {
        adapter.setEnableLoadMore(false)

        // The request starts one second after the pull, and load-more stays off until getData's
        // callback turns it back on.
        Handler().postDelayed({
            getData()
        }, 1000)
    }

    /*上拉加载更多*/
    override fun onLoadMoreRequested() {
        // Stops a refresh from starting while a page is being appended; getDataMore's callbacks
        // enable the layout again.
        swipeLayout.isEnabled = false

        Handler().postDelayed({
            getDataMore()
        }, 1000)
    }
}
