/*
 * Shows a paged list of buy-back records from the server, with pull-to-refresh, load-more and
 * per-row delete. fetchList resets paging and replaces the contents; getListMore appends the next
 * page of 10 at the current skip offset. Both change the one mutable list the adapter was built
 * on, then redraw through notifyDataSetChanged. onRefresh and onLoadMoreRequested each turn off
 * the other gesture before a one-second delayed request, and every request callback turns it back
 * on. The nested adapter binds each record and, after a confirmed delete on the server, calls back
 * into the fragment to reload the first page.
 */
package com.dorlanix.tm.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.BackBean
import com.dorlanix.tm.bean.BackListBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.activity.BackGoodsDetailActivity
import com.dorlanix.tm.ui.widget.EmptyListView
import com.dorlanix.tm.ui.widget.IosDialog

import org.json.JSONObject

class BackBuyFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {


    lateinit var recyclerView: RecyclerView

    // Offset of the next page to request
    var skip = 0

    lateinit var swipeLayout: SwipeRefreshLayout

    /**
     * The adapter holds this same list instance, so it is changed in place with clear and addAll;
     * assigning a new list here would leave the adapter showing the old one.
     */
    var list = mutableListOf<BackBean>()

    /**
     * Session value sent in every request body, read through the Preference delegate.
     */
    var session by Preference("session", "")

    /**
     * Built when the fragment is constructed, before initView runs, with the list above as its
     * backing data.
     */
    var adapter = BackGoodsAdapter(R.layout.back_goods_item, list)


    override fun initView(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.recyclerView)
        swipeLayout = view.findViewById(R.id.swipeLayout)
        swipeLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        adapter.setEmptyView(EmptyListView.getEmptyView(mActivity, "还没有退款订单哦", R.mipmap.coupon_empty))
        adapter.setOnLoadMoreListener(this, recyclerView)
        // A successful delete inside the adapter reloads the list from the first page through this
        // callback.
        adapter.setOnRefreshListener(object : BackGoodsAdapter.OnRefreshListener {
            override fun refreshActivity() = fetchList()
        })
        recyclerView.adapter = adapter

    }

    /**
     * BaseFragment calls this each time the fragment is reported visible, so every return to this
     * page reloads from offset 0.
     */
    override fun lazyLoad() {
        fetchList()
    }

    /**
     * Asks for skip 0, take 10. On success the contents are replaced and skip becomes 10; on
     * failure the current rows stay. Both paths turn load-more back on after onRefresh turned it
     * off, and stop the refresh spinner.
     */
    private fun fetchList() {
        skip = 0
        val json = JSONObject()
        json.put("session", session)
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)
        json.put("opts", opts)
        OkGo.post<String>(Api.findBuyBackList())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        val bean = Gson().fromJson(response, BackListBean::class.java)
                        list.clear()
                        list.addAll(bean.list)
                        // The next load-more then asks for skip 10, then 20, and so on.
                        skip = 10
                        adapter.notifyDataSetChanged()
                        adapter.setEnableLoadMore(true)
                        swipeLayout.isRefreshing = false
                    }

                    override fun onFail(info: String) {
                        centerToast(mActivity, info)
                        adapter.setEnableLoadMore(true)
                        swipeLayout.isRefreshing = false
                    }
                })
    }

    /**
     * Sends the current skip. An empty page ends load-more; otherwise rows are appended and skip
     * moves up by 10. skip only moves on a non-empty page, so after a failure the retry asks for
     * the same offset.
     */
    private fun getListMore() {
        val json = JSONObject()
        json.put("session", session)
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)
        json.put("opts", opts)
        OkGo.post<String>(Api.findBuyBackList())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        val bean = Gson().fromJson(response, BackListBean::class.java)
                        if (bean.list.isEmpty()) {
                            adapter.loadMoreEnd()
                            // Every outcome turns pull-to-refresh back on, since
                            // onLoadMoreRequested turned it off.
                            swipeLayout.isEnabled = true
                        } else {
                            list.addAll(bean.list)
                            adapter.notifyDataSetChanged()
                            adapter.loadMoreComplete()
                            swipeLayout.isEnabled = true
                            skip += 10
                        }

                    }

                    override fun onFail(info: String) {
                        centerToast(mActivity, info)
                        swipeLayout.isEnabled = true
                        adapter.loadMoreFail()
                    }
                })
    }


    /**
     * Turns off load-more so a page append cannot run during the reload; fetchList's callbacks
     * turn it back on.
     */
    override fun onRefresh() {
        adapter.setEnableLoadMore(false)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                fetchList()
            }
        }, 1000)
    }

    /**
     * Turns off pull-to-refresh while the next page loads; getListMore's callbacks turn it back
     * on.
     */
    override fun onLoadMoreRequested() {
        swipeLayout.isEnabled = false
        Handler().postDelayed(object : Runnable {
            override fun run() {
                getListMore()
            }
        }, 1000)
    }


    companion object {
        /**
         * Returns a new fragment with an empty argument bundle.
         */
        fun obtainFragment(): BackBuyFragment {
            val bundle = Bundle()
            var fragment = BackBuyFragment()
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.order_fragment
    }


    /**
     * Binds one buy-back record per row and owns the delete request; the fragment registers a
     * listener to reload after a delete.
     */
    class BackGoodsAdapter(layoutResId: Int, data: List<BackBean>) : BaseQuickAdapter<BackBean, BaseViewHolder>(layoutResId, data) {
        var session by Preference("session", "")

        private var onRefreshListener: OnRefreshListener? = null

        /**
         * When order.upgrade is 1, the row shows item.product's image, name and price; otherwise
         * it uses order.product and order.money. The price and originalPrice views show the same
         * number.
         */
        override fun convert(helper: BaseViewHolder, item: BackBean) {

            helper.setText(R.id.tvOrderNum, "订单编号：" + item.order.orderCollectionId)
            if (item.order.upgrade == 1){
                Glide.with(mContext).load(item.product.thumb).into(helper.getView<ImageView>(R.id.image))
                helper.getView<TextView>(R.id.name).text = item.product.name
                helper.getView<TextView>(R.id.price).text = "" + item.product.price
                helper.getView<TextView>(R.id.originalPrice).text = "（￥" + item.product.price + "）"
            }else{
                Glide.with(mContext).load(item.order.product.thumb).into(helper.getView<ImageView>(R.id.image))
                helper.getView<TextView>(R.id.name).text = item.order.product.name
                helper.getView<TextView>(R.id.price).text = "" + item.order.money
                helper.getView<TextView>(R.id.originalPrice).text = "（￥" + item.order.money + "）"
            }
            helper.getView<TextView>(R.id.count).text = "x" + item.order.count
            // Status 0 hides the delete icon and status 1 shows it; any other status leaves both
            // views as they were.
            when (item.status) {
                0 -> {
                    helper.getView<TextView>(R.id.orderStatus).text = "退换处理中"
                    helper.getView<ImageView>(R.id.delete).visibility = View.GONE
                }
                1 -> {
                    helper.getView<TextView>(R.id.orderStatus).text = "退换成功"
                    helper.getView<ImageView>(R.id.delete).visibility = View.VISIBLE
                }

            }
            // Opens the detail screen with the record's id in the "id" extra.
            helper.getView<TextView>(R.id.btnDetail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(mContext, BackGoodsDetailActivity::class.java)
                    intent.putExtra("id",item.id)
                    mContext.startActivity(intent)
                }
            })
            // Ask for confirmation before deleting the record on the server
            helper.getView<ImageView>(R.id.delete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    IosDialog.showIosDialog(mContext, "确定删除吗", object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val json = JSONObject()
                            json.put("session", session)
                            json.put("buyBackId", item.id)
                            OkGo.post<String>(Api.deleteBuyBack()).upJson(json).execute(object : MyCallback() {
                                override fun onSuccess(response: String?) {
                                    centerToast(mContext, "删除成功")
                                    // Stays silent when the fragment has not registered a
                                    // listener.
                                    onRefreshListener?.refreshActivity()
                                    IosDialog.dismissDialog()
                                }

                                override fun onFail(info: String) {
                                    centerToast(mContext, info)
                                    IosDialog.dismissDialog()
                                }
                            })
                        }
                    })
                }
            })
        }

        interface OnRefreshListener {
            fun refreshActivity()
        }

        fun setOnRefreshListener(onRefreshListener: OnRefreshListener) {
            this.onRefreshListener = onRefreshListener
        }

    }
}
