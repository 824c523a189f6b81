/*
 * Shows the user's refund orders in a paged, pull-to-refresh list and lets finished refunds be
 * deleted. getList fetches the first page of ten and replaces the shared list, while getListMore
 * appends further pages using the skip offset. Both post the session plus skip/take options to the
 * same refund-list endpoint. Swipe refresh and load-more each disable the other, then send their
 * request after a one-second delay, and the request callbacks turn the other back on.
 * BackGoodsAdapter binds each BackBean and opens the detail screen; after a confirmed delete it
 * calls back into the fragment, which reloads from the first page.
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
import com.dorlanix.tm.ui.activity.OrdinaryBackGoodsDetailActivity
import com.dorlanix.tm.ui.widget.EmptyListView
import com.dorlanix.tm.ui.widget.IosDialog
import org.json.JSONObject

class OrderRefundFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {


    companion object {

        /**
         * Builds the fragment with an empty argument bundle, so no options are passed in.
         */
        fun obtainFragment(): OrderRefundFragment {

            val bundle = Bundle()

            val fragment = OrderRefundFragment()

            fragment.setArguments(bundle)

            return fragment

        }

    }

    lateinit var recyclerView: RecyclerView

    /**
     * Offset for the next load-more request. It is reset to 0 on refresh, set to 10 once the first
     * page arrives, and grows by 10 for each non-empty extra page.
     */
    var skip = 0

    lateinit var swipeLayout: SwipeRefreshLayout

    /**
     * The adapter below is built around this same list object, so the fetch callbacks change the
     * list in place and then call notifyDataSetChanged instead of giving the adapter new data.
     */
    var list: MutableList<BackBean> = ArrayList()

    var adapter = BackGoodsAdapter(R.layout.back_goods_item, list)

    /**
     * Read through the Preference delegate under the key session, with an empty string as the
     * default; it is sent with every request.
     */
    var session by Preference("session", "")

    override fun initView(view: View, savedInstanceState: Bundle?) {

        recyclerView = view.findViewById(R.id.recyclerView)

        swipeLayout = view.findViewById(R.id.swipeLayout)

        swipeLayout.setOnRefreshListener(this)

        recyclerView.layoutManager = LinearLayoutManager(mActivity)

        adapter.emptyView = EmptyListView.getEmptyView(mActivity, "还没有退款订单哦", R.mipmap.coupon_empty)

        adapter.setOnLoadMoreListener(this, recyclerView)

        // After a successful delete the adapter calls back here, so the fragment reloads the list
        // from the first page.
        adapter.setOnRefreshListener(object : BackGoodsAdapter.OnRefreshListener {
            override fun refreshActivity() = getList()
        })

        recyclerView.adapter = adapter
    }

    override fun lazyLoad() {

        getList()

    }

    private fun getList() {

        // A refresh always restarts from offset 0, so the request below asks for items 0 to 9.
        skip = 0

        val json = JSONObject()

        json.put("session", session)

        val opts = JSONObject()

        opts.put("skip", skip)

        opts.put("take", 10)

        json.put("opts", opts)

        OkGo.post<String>(Api.findOrderRefundList()).upJson(json).execute(object : MyCallback() {

            override fun onSuccess(response: String?) {

                val bean = Gson().fromJson(response, BackListBean::class.java)

                list.clear()

                list.addAll(bean.list)

                // This is set to 10, not to the number of items returned, so even a short first
                // page makes the next load-more ask from offset 10.
                skip = 10

                adapter.notifyDataSetChanged()

                // Turns load-more back on after onRefresh switched it off; the failure branch does
                // the same, so the list does not stay locked.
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

    private fun getListMore() {

        val json = JSONObject()

        json.put("session", session)

        val opts = JSONObject()

        opts.put("skip", skip)

        opts.put("take", 10)

        json.put("opts", opts)

        OkGo.post<String>(Api.findOrderRefundList()).upJson(json).execute(object : MyCallback() {

            override fun onSuccess(response: String?) {

                val bean = Gson().fromJson(response, BackListBean::class.java)

                // An empty page means there are no more items: loadMoreEnd stops further load-more
                // requests, and skip is left unchanged.
                if (bean.list.isEmpty()) {

                    adapter.loadMoreEnd()

                    swipeLayout.isEnabled = true

                } else {

                    list.addAll(bean.list)

                    adapter.notifyDataSetChanged()

                    adapter.loadMoreComplete()

                    swipeLayout.isEnabled = true

                    // Example: after a refresh skip is 10, so this page covers items 10 to 19 and
                    // the next request starts at 20.
                    skip += 10

                }

            }

            override fun onFail(info: String) {

                centerToast(mActivity, info)

                // Swipe refresh, which onLoadMoreRequested disabled, is restored on every outcome;
                // loadMoreFail lets the user retry.
                swipeLayout.isEnabled = true

                adapter.loadMoreFail()

            }
        })

    }

    override fun getLayoutId(): Int {

        return R.layout.order_fragment

    }

    override fun onRefresh() {

        // Load-more is turned off while a refresh is pending so that the two requests do not race
        // over list and skip; getList turns it back on.
        adapter.setEnableLoadMore(false)

        // The Handler is created on the UI thread, so the delayed getList runs there one second
        // later.
        Handler().postDelayed({ getList() }, 1000)

    }

    override fun onLoadMoreRequested() {

        // Mirrors onRefresh: swipe refresh stays blocked until getListMore reports back.
        swipeLayout.isEnabled = false

        Handler().postDelayed({ getListMore() }, 1000)

    }

    class BackGoodsAdapter(layoutResId: Int, data: MutableList<BackBean>) : BaseQuickAdapter<BackBean, BaseViewHolder>(layoutResId, data) {

        private var onRefreshListener: OnRefreshListener? = null

        var session by Preference("session", "")

        override fun convert(helper: BaseViewHolder, item: BackBean) {

            helper.setText(R.id.orderNum, "订单编号：" + item.order.orderCollectionId)

            // Upgraded orders take their name, thumbnail and price from item.product; all other
            // orders use the order's own product and the order money.
            if (item.order.upgrade == 1) {///如果已经升级

                Glide.with(mContext).load(item.product.thumb).into(helper.getView(R.id.image))

                helper.getView<TextView>(R.id.name).text = item.product.name

                helper.getView<TextView>(R.id.price).text = "" + item.product.price

                helper.getView<TextView>(R.id.originalPrice).text = "（￥" + item.product.price+"）"

            } else {

                Glide.with(mContext).load(item.order.product.thumb).into(helper.getView(R.id.image))

                helper.getView<TextView>(R.id.name).text = item.order.product.name

                helper.getView<TextView>(R.id.price).text = "" + item.order.money

                helper.getView<TextView>(R.id.originalPrice).text = "（￥" + item.order.money+"）"

            }

            helper.getView<TextView>(R.id.count).text = "x" + item.order.count

            // The status also controls the delete icon: it is hidden while a refund is in progress
            // (0) and shown once the refund has succeeded (1).
            when (item.status) {

            //0:未退款，1:已退款

                0 -> {

                    helper.getView<TextView>(R.id.orderStatus).text = "退换处理中"

                    helper.getView<ImageView>(R.id.delete).visibility = View.GONE

                }

                1 -> {

                    helper.getView<TextView>(R.id.orderStatus).text = "退换成功"

                    helper.getView<ImageView>(R.id.delete).visibility = View.VISIBLE

                }

            }

            // The detail screen receives the refund record id under the extra key id.
            helper.getView<TextView>(R.id.btnDetail).setOnClickListener {

                val intent = Intent(mContext, OrdinaryBackGoodsDetailActivity::class.java)

                intent.putExtra("id", item.id)

                mContext.startActivity(intent)
            }


            helper.getView<ImageView>(R.id.delete).setOnClickListener {

                // Nothing is sent until the dialog's confirm listener runs; the delete request
                // then carries the session and the refund record id as buyBackId.
                IosDialog.showIosDialog(mContext, "确定删除吗", View.OnClickListener {

                    val json = JSONObject()

                    json.put("session", session)

                    json.put("buyBackId", item.id)

                    OkGo.post<String>(Api.deleteBuyBack()).upJson(json).execute(object : MyCallback() {

                        override fun onSuccess(response: String?) {

                            centerToast(mContext, "删除成功")

                            // The row is not removed here; the list only changes when the
                            // registered listener reloads it.
                            if (onRefreshListener != null) {

                                onRefreshListener?.refreshActivity()

                            }

                            IosDialog.dismissDialog()
                        }

                        override fun onFail(info: String) {

                            centerToast(mContext, info)

                            IosDialog.dismissDialog()

                        }
                    })
                })
            }

        }

        /**
         * Implemented by the fragment so that it can reload its list after a deletion.
         */
        interface OnRefreshListener {
            fun refreshActivity()
        }

        fun setOnRefreshListener(onRefreshListener: OnRefreshListener) {
            this.onRefreshListener = onRefreshListener
        }
    }


}
