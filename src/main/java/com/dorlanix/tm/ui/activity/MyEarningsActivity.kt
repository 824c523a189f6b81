/*
 * Shows the user's balance and a paged list of earnings records, fetched with the stored session.
 * Each resume reloads the balance and the first page. Pull-to-refresh reloads the first page and
 * load-more appends the next one, each after a one-second delay. The shared `skip` offset ties the
 * two paths together: `getList` resets it and every non-empty page moves it on by 10. Refresh
 * turns load-more off and load-more turns swipe off, so the two never overlap, and each callback
 * turns the other back on.
 */
package com.dorlanix.tm.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView

import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.App
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.EarningsBean
import com.dorlanix.tm.bean.EarningsList
import com.dorlanix.tm.bean.UserBean
import com.dorlanix.tm.ui.widget.DrawableTextView
import com.dorlanix.tm.ui.widget.EmptyListView
import com.dorlanix.tm.util.TimeUtils
import com.dorlanix.tm.centerToast

import org.json.JSONObject

class MyEarningsActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Read and written through the Preference delegate under key "session", with an empty default.
     * It is sent with every request here.
     */
    var session:String by Preference("session","")
    /**
     * Record offset for the next page request. For example, after the first page and one more page
     * it is 20, so the next load asks for records from offset 20 with take 10.
     */
    var skip = 0

    /**
     * Backing data for the adapter below. `getList` and `getListMore` change it in place and then
     * call `notifyDataSetChanged`.
     */
    var list = ArrayList<EarningsBean>()

    var adapter = EarningsAdapter(R.layout.item_earnings,list)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_myearnings)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener({
            finish()
        })

        findViewById<TextView>(R.id.detail).setOnClickListener({
            startActivity(Intent(this,MyWalletDetailActivity::class.java))
        })

        findViewById<DrawableTextView>(R.id.extractMoney).setOnClickListener({
            // Does nothing while `App.user` is null. Otherwise it opens the withdraw screen with
            // that user's `money2`.
            App.user?.let { ExtractMoneyActivity.goExtractMoneyActivity(this, it.money2) }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(this)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        // Shown by the adapter while the list is empty, for example before the first page arrives
        // or when the server returns no records.
        adapter.setEmptyView(EmptyListView.getEmptyView(this, "暂无收益", R.mipmap.wallet_detail_empty))
        adapter.setLoadMoreView(CustomLoadMoreView())
        adapter.setOnLoadMoreListener(this, findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

    }

    /**
     * Balance and first page are fetched on every resume, the first one after onCreate included, so
     * returning from the detail or withdraw screen shows current values.
     */
    override fun onResume() {
        super.onResume()
        getMoney()
        getList()
    }

    /**
     * Posts the session to the `loginBySession` endpoint and writes the returned user's `money2`
     * into the balance view. A failure is ignored, so the balance keeps its previous text.
     */
    fun getMoney() {

        val json = JSONObject()
        json.put("session",session)
        OkGo.post<String>(Api.loginBySession())
            .upJson(json)
            .execute(object :MyCallback(){
                override fun onFail(info: String?) {
                }

                override fun onSuccess(response: String) {
                    val bean = Gson().fromJson<UserBean>(response, UserBean::class.java)
                    findViewById<TextView>(R.id.balance).text = bean.money2
                }

            })

    }

    private fun getList() {
        // This path always loads the first page, so the offset starts again at 0.
        skip = 0
        val json = JSONObject()
        val opt = JSONObject()
        opt.put("skip",skip)
        opt.put("take",10)
        json.put("session",session)
        json.put("opts",opt)
        OkGo.post<String>(Api.findGameMoneyRecordList())
            .upJson(json)
            .execute(object : MyCallback(){
                override fun onSuccess(response: String) {
                    val bean = Gson().fromJson<EarningsList>(response, EarningsList::class.java)

                    // Clearing before adding makes a refresh replace the rows instead of appending
                    // duplicates.
                    list.clear()

                    list.addAll(bean.list)

                    adapter.notifyDataSetChanged()
                    // Leaves `skip` at 10, so the first load-more asks for the second page.
                    skip += 10
                    adapter.notifyDataSetChanged()
                    // Turns back on the load-more that `onRefresh` disabled. The failure branch
                    // does the same, so it never stays off.
                    adapter.setEnableLoadMore(true)
                    findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                }

                override fun onFail(info: String) {
                    centerToast(this@MyEarningsActivity, info)
                    adapter.setEnableLoadMore(true)
                    findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                }

            })
    }

    /**
     * Requests the page at the current `skip`. An empty page ends load-more, and a non-empty one
     * is appended and advances `skip`. Every branch re-enables the swipe layout that
     * `onLoadMoreRequested` disabled.
     */
    private fun getListMore() {
        val json = JSONObject()
        val opt = JSONObject()
        opt.put("skip", skip)
        opt.put("take", 10)
        json.put("session", session)
        json.put("opts", opt)
        OkGo.post<String>(Api.findGameMoneyRecordList())
            .upJson(json)
            .execute(object : MyCallback() {
                override fun onFail(info: String) {
                    centerToast(this@MyEarningsActivity, info)
                    findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = true
                    adapter.loadMoreFail()
                }

                override fun onSuccess(response: String) {
                    val baseList = Gson().fromJson<EarningsList>(response, EarningsList::class.java)
                    // An empty page is the only end signal here. A short but non-empty page is
                    // appended and advances `skip` by 10, like a full one.
                    if (baseList.list.isEmpty()) {
                        adapter.loadMoreEnd()
                        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = true
                    } else {
                        list.addAll(baseList.list)
                        adapter.notifyDataSetChanged()
                        adapter.loadMoreComplete()
                        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = true
                        skip += 10
                    }
                }

            })
    }


    /**
     * Load-more is disabled first so that a scroll to the bottom cannot append while the first
     * page reloads and `skip` is reset. `getList` re-enables it after 1000 ms plus the request
     * time.
     */
    override fun onRefresh() {
        adapter.setEnableLoadMore(false)
        Handler().postDelayed({
            getList()
        }, 1000)
    }

    /**
     * Swipe is disabled so that a refresh cannot reset `skip` and clear the list while this page
     * is in flight.
     */
    override fun onLoadMoreRequested() {
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = false
        Handler().postDelayed({
            getListMore()
        }, 1000)
    }

    /**
     * Binds one earnings record per row: rank and level inside fixed labels, the amount prefixed
     * with "+", and `createdDate` converted to Long and formatted by `TimeUtils.stampToDate`.
     */
    class EarningsAdapter( layoutResId: Int,data : List<EarningsBean>) : BaseQuickAdapter<EarningsBean, BaseViewHolder>(layoutResId,data){
        @SuppressLint("SetTextI18n")
        override fun convert(helper: BaseViewHolder?, item: EarningsBean?) {
            helper!!.getView<TextView>(R.id.rank).text = "第${item?.rank}名"
            helper.getView<TextView>(R.id.track).text = "${item?.level}级赛场"

            helper.getView<TextView>(R.id.money).text = "+${item?.money}"
            helper.getView<TextView>(R.id.time).text = TimeUtils().stampToDate(item!!.createdDate.toLong())
        }
    }

}
