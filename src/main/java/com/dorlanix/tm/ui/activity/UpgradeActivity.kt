/*
 * Shows a paged list of type 1 products in a RecyclerView, with pull-to-refresh and load-more
 * paging. getData requests the first page of 10 and replaces mDataList, while getDataMore requests
 * the page at the current skip and appends it. skip is shared between the two: it is reset to 0
 * before a first-page request and raised by 10 after each non-empty response. A refresh turns
 * load-more off and a load-more turns the swipe layout off, and the matching callbacks turn them
 * back on. Tapping a row opens ProductActivity with that row's id.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.UpgradeBean
import com.dorlanix.tm.bean.UpgradeList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.adapter.UpgradeAdapter
import kotlinx.android.synthetic.main.activity_upgrade.*

import org.json.JSONObject

class UpgradeActivity : AppCompatActivity(),
BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Offset sent as "skip". After the first page succeeds it is 10, so the next load-more asks
     * for skip 10 and take 10, then skip 20.
     */
    var skip = 0
    var mDataList: ArrayList<UpgradeBean> = ArrayList()
    /**
     * Field initializers run in order, so mDataList already exists here. The callbacks update the
     * list by editing mDataList and then calling notifyDataSetChanged.
     */
    val upgradeAdapter = UpgradeAdapter(R.layout.upgrade_item, mDataList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)

        initView()
        getData()
    }

    private fun initView() {

        back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        back_top.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                recyclerView.smoothScrollToPosition(0)
            }
        })

        recyclerView.addOnScrollListener(object :RecyclerView.OnScrollListener(){

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val layoutManager = recyclerView.layoutManager
                // The cast relies on the LinearLayoutManager set in initView.
                val findFirstVisibleItemPosition =
                        (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                // The button shows only when scrolling stops away from the top, and hides while
                // the user drags. Any other scroll state leaves it as it is.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (findFirstVisibleItemPosition == 0) {
                        back_top.visibility = View.INVISIBLE
                    } else {
                        back_top.visibility = View.VISIBLE
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    back_top.visibility = View.INVISIBLE
                }
            }
        })

        //下拉刷新
        swipeLayout.setOnRefreshListener(this)
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))

        recyclerView.layoutManager = LinearLayoutManager(this)
        upgradeAdapter.openLoadAnimation()
        upgradeAdapter.setLoadMoreView(CustomLoadMoreView())
        // Passing recyclerView ties load-more to this list, so onLoadMoreRequested fires as the
        // user nears its end.
        upgradeAdapter.setOnLoadMoreListener(this, recyclerView)

        upgradeAdapter.setOnItemClickListener(object :BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                val intent = Intent(this@UpgradeActivity, ProductActivity::class.java)
                // position indexes mDataList, the same list the adapter was built from.
                intent.putExtra("ProductId", mDataList[position].id)
                startActivity(intent)
            }

        })
        recyclerView.adapter = upgradeAdapter
    }

    private fun getData() {

        // Resetting here means every refresh restarts paging from the first item.
        skip = 0

        val json = JSONObject()

        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)

        val order = JSONObject()
        order.put("sort", "DESC")
        order.put("price", "ASC")
        // The order object is sent with sort DESC and price ASC.
        opts.put("order", order)

        val where = JSONObject()
        where.put("type", 1)
        opts.put("where", where)

        json.put("opts", opts)

        OkGo.post<String>(Api.findProductList())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onFail(info: String) {
                        centerToast(this@UpgradeActivity, info)
                        // Load-more is turned back on even after a failure, because onRefresh
                        // turned it off.
                        upgradeAdapter.isEnableLoadMore = true
                    }

                    override fun onSuccess(response: String) {

                        val upgradeList = Gson().fromJson(response, UpgradeList::class.java)
                        mDataList.clear()
                        mDataList.addAll(upgradeList.list)
                        upgradeAdapter.notifyDataSetChanged()
                        upgradeAdapter.isEnableLoadMore = true
                        // After the first page skip goes from 0 to 10, so the next load-more
                        // continues right after these items.
                        skip += 10

                    }
                })
    }

    private fun getDataMore() {
        val json = JSONObject()

        val opts = JSONObject()
        // skip is not reset here, so each call asks for the 10 items after the ones already
        // loaded.
        opts.put("skip", skip)
        opts.put("take", 10)

        val order = JSONObject()
        order.put("sort", "DESC")
        order.put("price", "ASC")
        opts.put("order", order)

        val where = JSONObject()
        where.put("type", 1)
        opts.put("where", where)

        json.put("opts", opts)

        OkGo.post<String>(Api.findProductList())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onFail(info: String) {

                        centerToast(this@UpgradeActivity, info)

                        // Marks this page as failed, and skip stays unchanged, so a retry asks for
                        // the same offset.
                        upgradeAdapter.loadMoreFail()
                        swipeLayout.isEnabled = true
                    }

                    override fun onSuccess(response: String?) {
                        val upgradeList = Gson().fromJson(response, UpgradeList::class.java)

                        // An empty page ends paging with loadMoreEnd and leaves skip unchanged.
                        if (upgradeList.list.isEmpty()) {
                            upgradeAdapter.loadMoreEnd()
                            swipeLayout.isEnabled = true
                        } else {
                            mDataList.addAll(upgradeList.list)
                            upgradeAdapter.notifyDataSetChanged()
                            upgradeAdapter.loadMoreComplete()
                            swipeLayout.isEnabled = true
                            skip += 10

                        }
                    }
                })
    }

    override fun onRefresh() {
        upgradeAdapter.isEnableLoadMore = false
        Handler().postDelayed(object :Runnable{
            override fun run() {
                // Runs 1000 ms after the pull. isRefreshing is cleared as soon as the request is
                // sent, not when the response arrives.
                getData()
                swipeLayout.isRefreshing = false
            }
        },1000)
    }

    override fun onLoadMoreRequested() {
        // Blocks pull-to-refresh while a page is loading. Every branch of getDataMore's callbacks
        // turns it back on.
        swipeLayout.isEnabled = false
        Handler().postDelayed(object :Runnable{
            override fun run() {
                getDataMore()
            }

        },1000)

    }

}
