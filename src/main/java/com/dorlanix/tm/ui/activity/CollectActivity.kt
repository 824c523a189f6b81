/*
 * Shows the user's saved products as a paged list with pull-to-refresh, load-more and per-row
 * delete. Both loaders post the stored session plus skip and take options to the same collection
 * endpoint: getCollectList resets to the first page and replaces the rows, while
 * getCollectListMore appends the next page. The activity's skip counter is the offset for the next
 * page, and the nested adapter lowers it when a delete succeeds. The adapter holds the same list
 * instance the activity mutates, so each change is followed by notifyDataSetChanged. While one
 * loader is pending, refresh and load-more switch each other off.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.CollectBean
import com.dorlanix.tm.bean.CollectListBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.EmptyListView
import com.dorlanix.tm.ui.widget.IosDialog

import kotlinx.android.synthetic.main.activity_collect.*

import org.json.JSONObject

class CollectActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Offset for the next load-more request. It is set to 10 after the first page, rises by 10 per
     * non-empty page and falls by one per deleted row.
     */
    var skip = 0
    /**
     * Passed by reference to the adapter and only changed in place. Assigning a new list would
     * leave the adapter showing the old one.
     */
    var list = ArrayList<CollectBean>()
    var session: String by Preference("session", "")
    /**
     * Built at field initialization around list, before onCreate runs.
     */
    var adapter = CollectAdapter(R.layout.item_collect, list)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect)

        initView()
        getCollectList()

    }

    private fun initView() {
        back.setOnClickListener { finish() }
        swipeLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.emptyView = EmptyListView.getEmptyView(this, "还没有收藏的商品哦", R.mipmap.collect_empty)
        adapter.setLoadMoreView(CustomLoadMoreView())
        adapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = adapter
    }

    override fun onRefresh() {
        // Stops a load-more request from starting while the first page is being reloaded.
        // getCollectList turns it back on in both callbacks.
        adapter.setEnableLoadMore(false)
        Handler().postDelayed(Runnable { getCollectList() }, 1000)
    }

    override fun onLoadMoreRequested() {
        // Blocks pull-to-refresh while a page is appended. Every branch of getCollectListMore's
        // callbacks turns it back on.
        swipeLayout.isEnabled = false
        Handler().postDelayed(Runnable { getCollectListMore() }, 1000)
    }

    private fun getCollectList() {
        // Each refresh starts again from offset zero, with a page size of 10.
        skip = 0
        val data = JSONObject()
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)
        data.put("session", session)
        data.put("opts", opts)
        OkGo.post<String>(Api.findMyCollectionList())
                .upJson(data)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        val bean = Gson().fromJson<CollectListBean>(response, CollectListBean::class.java)
                        list.clear()
                        list.addAll(bean.list)
                        // The next page starts at 10, the page size, however many rows came back.
                        skip = 10
                        adapter.notifyDataSetChanged()
                        // Undoes the setEnableLoadMore(false) from onRefresh, then stops the
                        // refresh spinner.
                        adapter.setEnableLoadMore(true)
                        swipeLayout.isRefreshing = false
                    }

                    override fun onFail(info: String) {
                        centerToast(this@CollectActivity, info)
                        adapter.setEnableLoadMore(true)
                        swipeLayout.isRefreshing = false
                    }
                })
    }

    private fun getCollectListMore() {
        val data = JSONObject()
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)
        data.put("session", session)
        data.put("opts", opts)
        OkGo.post<String>(Api.findMyCollectionList())
                .upJson(data)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        val bean = Gson().fromJson<CollectListBean>(response, CollectListBean::class.java)
                        // An empty page marks the end of the list. loadMoreEnd stops further
                        // load-more requests, and skip stays unchanged.
                        if (bean.list.isEmpty()) {
                            adapter.loadMoreEnd()
                            swipeLayout.isEnabled = true
                        } else {
                            list.addAll(bean.list)
                            adapter.notifyDataSetChanged()
                            adapter.loadMoreComplete()
                            swipeLayout.isEnabled = true
                            // The offset advances only after a non-empty page, for example from 10
                            // to 20.
                            skip += 10
                        }
                    }

                    override fun onFail(info: String) {
                        centerToast(this@CollectActivity, info)
                        swipeLayout.isEnabled = true
                        // skip is unchanged here, so a retry asks for the same page again.
                        adapter.loadMoreFail()
                    }
                })
    }


    /**
     * Binds each saved entry to a row with thumbnail, name and yuan-prefixed price. A row tap
     * opens the product, and the delete button asks for confirmation before posting the entry's
     * id.
     */
    class CollectAdapter(layoutResId: Int, data: List<CollectBean>) : BaseQuickAdapter<CollectBean, BaseViewHolder>(layoutResId, data) {

        /**
         * Reads the same "session" preference key as the activity, with an empty-string default.
         */
        var session: String by Preference("session", "")
        override fun convert(helper: BaseViewHolder, item: CollectBean) {
            Glide.with(mContext)
                    .load(item.product.thumb)
                    .into(helper.getView<ImageView>(R.id.image))
            helper.setText(R.id.name, item.product.name)
            helper.setText(R.id.price, "￥" + item.product.price)
            // Listeners are set again on every bind, so a recycled row always acts on the item it
            // currently shows.
            helper.getView<RelativeLayout>(R.id.itemView).setOnClickListener({
                val intent = Intent(mContext, ProductActivity::class.java)
                // The product screen receives productId, while delete sends the collection entry's
                // own id.
                intent.putExtra("ProductId", item.productId)
                mContext.startActivity(intent)
            })

            helper.getView<TextView>(R.id.btnDelete).setOnClickListener { _ ->
                IosDialog.showIosDialog(
                        mContext,
                        "确定要删除这条收藏吗",
                        View.OnClickListener {
                            val data = JSONObject()
                            data.put("session", session)
                            data.put("id", item.id)
                            OkGo.post<String>(Api.deleteMyCollection())
                                    .upJson(data)
                                    .execute(object : MyCallback() {
                                        override fun onSuccess(response: String?) {
                                            // The item itself is removed: by the time the reply
                                            // arrives the holder may show another row. The next
                                            // page then starts one item earlier.
                                            if (mData.remove(item)) (mContext as CollectActivity).skip--
                                            notifyDataSetChanged()
                                        }

                                        override fun onFail(info: String) {
                                            // On failure the row stays in the list and skip is
                                            // untouched.
                                            centerToast(mContext, info)
                                        }

                                    })

                            // The dialog closes as soon as the request is sent, without waiting
                            // for the reply.
                            IosDialog.dismissDialog()
                        }
                )
            }
        }
    }
}
