/*
 * Shows one status tab of the user's orders as a paged, pull-to-refresh list, and draws each order
 * row with the actions that suit its status. lazyLoad and onResume work out the status filter from
 * the arguments, then getOrderList fetches the first ten orders and replaces orderList. Scrolling
 * to the end runs onLoadMoreRequested, which appends the next page through getOrderListMore using
 * the shared skip offset. The adapter holds the same orderList instance, so the fragment only
 * changes that list and then notifies. Row actions that change server state call back through
 * OrderAdapter.OnRefreshListener to reload the first page.
 */
package com.dorlanix.tm.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Constant
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.GlideOptions
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.OrderBean
import com.dorlanix.tm.bean.OrderBeanList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.activity.BackGoodsActivity
import com.dorlanix.tm.ui.activity.H5GameActivity
import com.dorlanix.tm.ui.activity.LogisticsActivity
import com.dorlanix.tm.ui.activity.OrderDetailActivity
import com.dorlanix.tm.ui.activity.OrdinaryBackGoodsActivity
import com.dorlanix.tm.ui.activity.OrdinaryOrderDetailActivity
import com.dorlanix.tm.ui.activity.PayWayActivity
import com.dorlanix.tm.ui.activity.PublishEvaluateActivity
import com.dorlanix.tm.ui.widget.EmptyListView
import com.dorlanix.tm.ui.widget.IosDialog

import org.json.JSONObject

/**
 * Acts as its own swipe-refresh listener and load-more listener. Each of those handlers disables
 * the other gesture until its request finishes, so a refresh and an append never run on the list
 * at once.
 */
class OrderFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    override fun lazyLoad() {
        // The argument is the status plus one. For example, obtainFragment(0) gives flag -1 and no
        // status filter, while obtainFragment(3) asks for status 2. The `!!` means the fragment
        // expects arguments set by obtainFragment.
        flag = arguments!!.getInt(Constant.ORDER_FLAG) - 1
        getOrderList()
    }

    lateinit var recyclerView: RecyclerView
    /**
     * Offset of the next page to request. getOrderList sets it to 10 after the first page, and
     * each non-empty appended page adds 10.
     */
    var skip: Int = 0
    /**
     * -1 means all statuses: no "where" clause is sent.
     */
    private var flag = -1

    /**
     * Read from and written to the "session" preference with an empty default. It is sent in every
     * order request.
     */
    var session by Preference("session", "")

    /**
     * The adapter is built on this exact list object, so clearing or adding here changes what the
     * adapter shows once it is notified.
     */
    var orderList: ArrayList<OrderBean> = ArrayList()
    var adapter = OrderAdapter(R.layout.order_item, orderList)

    override fun initView(view: View, savedInstanceState: Bundle?) {
        Log.e("TAG", "InitView")
        recyclerView = view.findViewById(R.id.recyclerView)
        // swipeLayout is lateinit, and the callbacks below dereference it, so it must be assigned
        // here before any request can finish.
        swipeLayout = view.findViewById(R.id.swipeLayout)
        swipeLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        adapter.emptyView = EmptyListView.getEmptyView(mActivity, "还没有相关订单哦", R.mipmap.order_empty)
        adapter.setLoadMoreView(CustomLoadMoreView())
        // Binding to recyclerView lets the adapter call onLoadMoreRequested when the user scrolls
        // to the last row.
        adapter.setOnLoadMoreListener(this, recyclerView)
        // Confirm and delete in the adapter end here, which reloads page one so changed or removed
        // orders update.
        adapter.setOnRefreshListener(object : OrderAdapter.OnRefreshListener {
            override fun refreshActivity() {
                getOrderList()
            }
        })
        recyclerView.adapter = adapter
    }

    override fun getLayoutId(): Int {
        return R.layout.order_fragment
    }

    companion object {
        /**
         * The flag is stored as given. lazyLoad and onResume subtract one to get the server
         * status.
         */
        fun obtainFragment(flag: Int): OrderFragment {
            val bundle = Bundle()
            bundle.putInt(Constant.ORDER_FLAG, flag)
            val fragment = OrderFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("TG", "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        Log.e("TAG", "onResume")
        super.onResume()
        // Reloads only when the page is visible to the user. Coming back from an activity opened
        // from a row, such as payment or evaluation, refreshes the list shown.
        if (isVisibleToUser) {
            flag = arguments!!.getInt(Constant.ORDER_FLAG) - 1
            getOrderList()
        }
    }

    /**
     * Posts {session, opts:{where:{status}, skip:0, take:10}} to the order list endpoint. On
     * success it replaces all rows. On failure it keeps the old rows and only shows the message.
     */
    private fun getOrderList() {
        skip = 0
        val json = JSONObject()
        json.put("session", session)
        val opts = JSONObject()
        // The status filter is sent only for a real status, and never when flag is -1.
        if (flag >= 0) {
            val where = JSONObject()
            where.put("status", flag)
            opts.put("where", where)
        }
        opts.put("skip", skip)
        opts.put("take", 10)
        json.put("opts", opts)
        OkGo.post<String>(Api.findOrderList()).upJson(json).execute(object : MyCallback() {
            override fun onSuccess(response: String?) {
                val list = Gson().fromJson<OrderBeanList>(response, OrderBeanList::class.java)
                orderList.clear()
                orderList.addAll(list.list)
                adapter.notifyDataSetChanged()
                swipeLayout.isRefreshing = false
                // Turns load-more back on after onRefresh switched it off.
                adapter.setEnableLoadMore(true)
                // Set to 10 whatever the page size returned. If only 4 orders came back, the next
                // load-more asks for skip 10, gets an empty list and ends paging.
                skip = 10
            }

            override fun onFail(info: String) {
                centerToast(mActivity, info)
                adapter.setEnableLoadMore(true)
                swipeLayout.isRefreshing = false
            }
        })
    }

    /**
     * Unlike getOrderList, it keeps the current skip and appends instead of replacing.
     */
    private fun getOrderListMore() {
        val json = JSONObject()
        json.put("session", session)
        val opts = JSONObject()
        if (flag >= 0) {
            val where = JSONObject()
            where.put("status", flag)
            opts.put("where", where)
        }
        opts.put("skip", skip)
        opts.put("take", 10)
        json.put("opts", opts)
        OkGo.post<String>(Api.findOrderList()).upJson(json).execute(object : MyCallback() {
            override fun onSuccess(response: String?) {
                val list = Gson().fromJson<OrderBeanList>(response, OrderBeanList::class.java)
                // An empty page marks the end, so the adapter stops asking for more. skip is left
                // as is.
                if (list.list.isEmpty()) {
                    adapter.loadMoreEnd()
                    // Turns swipe-refresh back on after onLoadMoreRequested switched it off. Every
                    // branch here does the same.
                    swipeLayout.isEnabled = true
                } else {
                    orderList.addAll(list.list)
                    adapter.notifyDataSetChanged()
                    adapter.loadMoreComplete()
                    swipeLayout.isEnabled = true
                    // For example, skip 10 fetches orders 11 to 20 and then becomes 20.
                    skip += 10
                }
            }

            override fun onFail(info: String) {
                centerToast(mActivity, info)
                swipeLayout.isEnabled = true
                // skip is unchanged, so a retry requests the same page again.
                adapter.loadMoreFail()
            }
        })
    }

    lateinit var swipeLayout: SwipeRefreshLayout
    /**
     * Load-more is off during the reload, so no append can land in the list while it is being
     * replaced. The request starts one second later.
     */
    override fun onRefresh() {
        adapter.setEnableLoadMore(false)
        Handler().postDelayed({
            getOrderList()
        }, 1000)
    }

    override fun onLoadMoreRequested() {
        // Swipe is off so a refresh cannot reset skip and the list in the middle of an append.
        swipeLayout.isEnabled = false
        Handler().postDelayed({
            getOrderListMore()
        }, 1000)
    }


    /**
     * Binds OrderBean rows. It reads the session itself and reports back to the fragment only
     * through OnRefreshListener.
     */
    class OrderAdapter(layoutResId: Int, data: List<OrderBean>) : BaseQuickAdapter<OrderBean, BaseViewHolder>(layoutResId, data) {

        interface OnRefreshListener {
            fun refreshActivity()
        }

        /**
         * Uses the same "session" preference key as the fragment.
         */
        var session by Preference("session", "")

        /**
         * Set by the fragment in initView. It is used after a successful confirm or delete.
         */
        private lateinit var onRefreshListener: OnRefreshListener
        fun setOnRefreshListener(onRefreshListener: OnRefreshListener) {
            this.onRefreshListener = onRefreshListener
        }


        /**
         * Rows are recycled, so every bind first hides all action buttons and clears the upgrade
         * hint. It then shows only the controls for this order's status and sets new click
         * listeners that capture this item.
         */
        override fun convert(helper: BaseViewHolder, item: OrderBean) {
            helper.setText(R.id.orderNum, "订单编号：" + item.orderCollectionId)

            // An upgraded order shows the upgrade product and its price. Any other order shows the
            // base product with the order's money.
            if (item.upgrade == 1) {
                Glide.with(mContext).load(item.upgradeproduct.thumb).apply(GlideOptions.ObtainRoundOptions(3)).into(helper.getView(R.id.image))
                helper.getView<TextView>(R.id.name).text = item.upgradeproduct.name
                helper.getView<TextView>(R.id.price).text = "" + item.upgradeproduct.price
                helper.getView<TextView>(R.id.originalPrice).text = "（￥" + item.upgradeproduct.price + "）"

            } else {
                Glide.with(mContext).load(item.product.thumb).apply(GlideOptions.ObtainRoundOptions(3)).into(helper.getView(R.id.image))
                helper.getView<TextView>(R.id.name).text = item.product.name
                helper.getView<TextView>(R.id.price).text = "" + item.money
                helper.getView<TextView>(R.id.originalPrice).text = "（￥" + item.money + "）"
            }

            helper.getView<TextView>(R.id.count).text = "x" + item.count
            helper.getView<TextView>(R.id.btnCancelOrder).visibility = View.GONE
            helper.getView<TextView>(R.id.btnPayment).visibility = View.GONE
            helper.getView<TextView>(R.id.btnRemind).visibility = View.GONE
            helper.getView<TextView>(R.id.btnLogistics).visibility = View.GONE
            helper.getView<TextView>(R.id.btnConfirm).visibility = View.GONE
            helper.getView<TextView>(R.id.btnEvaluate).visibility = View.GONE
            helper.getView<TextView>(R.id.btnUpgrade).visibility = View.GONE
            helper.getView<TextView>(R.id.backGoods).visibility = View.GONE
            helper.getView<TextView>(R.id.btnWait).visibility = View.GONE
            helper.getView<TextView>(R.id.upgradeHint).text = ""
            // 0 offers cancel and pay. 1 offers remind, with more cases below. 2 offers logistics
            // and confirm. 3 offers logistics and evaluate. 4 offers logistics only. The delete
            // icon shows only for 3 and 4. Any other status leaves all buttons hidden and the
            // delete icon as it was.
            when (item.status) {
                0 -> {
                    helper.getView<TextView>(R.id.btnCancelOrder).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.btnPayment).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.orderStatus).text = "待付款"

                    helper.getView<ImageView>(R.id.delete).visibility = View.GONE
                }
                1 -> {
                    helper.getView<TextView>(R.id.btnRemind).visibility = View.VISIBLE
                    helper.getView<ImageView>(R.id.delete).visibility = View.GONE
                    helper.getView<TextView>(R.id.orderStatus).text = "待发货"
                    // For status 1: upgrade 0 with no guessAppleBet shows upgrade and return. With
                    // a bet it shows the wait button and hides remind. upgrade 1 shows return and
                    // a success hint. upgrade 2 shows only a failure hint.
                    if (item.upgrade == 0) {
                        if (item.guessAppleBet == null) {
                            helper.getView<TextView>(R.id.btnUpgrade).visibility = View.VISIBLE
                            helper.getView<TextView>(R.id.backGoods).visibility = View.VISIBLE
                        } else {
                            helper.getView<TextView>(R.id.orderStatus).text = "等待开奖"
                            helper.getView<TextView>(R.id.btnWait).visibility = View.VISIBLE
                            helper.getView<TextView>(R.id.btnRemind).visibility = View.GONE
                        }
                    } else if (item.upgrade == 1) {
                        helper.getView<TextView>(R.id.backGoods).visibility = View.VISIBLE
                        helper.getView<TextView>(R.id.upgradeHint).text = "升级商品成功"
                    } else if (item.upgrade == 2) {
                        helper.getView<TextView>(R.id.upgradeHint).text = "升级商品失败"
                    }
                }
                2 -> {
                    helper.getView<TextView>(R.id.btnLogistics).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.btnConfirm).visibility = View.VISIBLE
                    helper.getView<ImageView>(R.id.delete).visibility = View.GONE
                    helper.getView<TextView>(R.id.orderStatus).text = "已发货"
                }
                3 -> {
                    helper.getView<TextView>(R.id.btnLogistics).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.btnEvaluate).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.orderStatus).text = "已完成"
                    helper.getView<ImageView>(R.id.delete).visibility = View.VISIBLE
                }
                4 -> {
                    helper.getView<TextView>(R.id.btnLogistics).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.orderStatus).text = "已完成"
                    helper.getView<ImageView>(R.id.delete).visibility = View.VISIBLE
                }
            }

            // Runs after the status switch, so upgrade is offered only for product type 1. For
            // example, status 1, upgrade 0, no bet and type 2 shows just remind and return.
            if (item.product.type != 1) {
                helper.getView<TextView>(R.id.btnUpgrade).visibility = View.GONE
            }


            // Each game entry opens a web page whose query string carries the session, the order
            // id and platform=1. Only the close button dismisses the dialog.
            fun showUpgradeDialog() {
                val view: View = LayoutInflater.from(mContext).inflate(R.layout.upgrade_dialog, null)
                val dialog: IosDialog = IosDialog(mContext, R.style.customDialog, view)
                val eggBtn = view.findViewById<ImageView>(R.id.egg)
                val closeBtn = view.findViewById<ImageView>(R.id.close)
                val appleBtn = view.findViewById<ImageView>(R.id.apple)
                eggBtn.setOnClickListener {
                    val url = Api.EGGURL + "/?sessionid=" + session + "&orderid=" + item.id + "&platform=1"
                    H5GameActivity.goWebActivity(url, mContext)
                }
                appleBtn.setOnClickListener {
                    val url = Api.APPLEURL + "/?sessionid=" + session + "&orderid=" + item.id + "&platform=1"
                    H5GameActivity.goWebActivity(url, mContext)
                }
                closeBtn.setOnClickListener {
                    dialog.dismiss()
                }
                dialog.show()
            }

            // After the user agrees, posts session and orderId to receiveOrder. On success it
            // reloads the list. Both outcomes dismiss the dialog.
            helper.getView<TextView>(R.id.btnConfirm).setOnClickListener {
                IosDialog.showIosDialog(mContext, "确定收货吗", View.OnClickListener {
                    val json = JSONObject()
                    json.put("session", session)
                    json.put("orderId", item.id)
                    OkGo.post<String>(Api.receiveOrder()).upJson(json).execute(object : MyCallback() {
                        override fun onSuccess(response: String?) {
                            centerToast(mContext, "交易成功")
                            if (onRefreshListener != null) {
                                onRefreshListener.refreshActivity()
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

            helper.getView<TextView>(R.id.btnPayment).setOnClickListener {
                // Pays the order's money, passed as a string, against orderCollectionId.
                PayWayActivity.goPayWayActivity(mContext, item.money.toString(), item.orderCollectionId, false)
            }


            // One listener serves both the delete icon and the cancel button. Both ask for
            // confirmation, post to deleteOrder and reload the list on success.
            val clickListener = View.OnClickListener {
                IosDialog.showIosDialog(mContext, "确定删除吗", View.OnClickListener {
                    val json = JSONObject()
                    json.put("session", session)
                    json.put("orderId", item.id)
                    OkGo.post<String>(Api.deleteOrder()).upJson(json).execute(object : MyCallback() {
                        override fun onSuccess(response: String?) {
                            centerToast(mContext, "删除成功")
                            if (onRefreshListener != null) {
                                onRefreshListener.refreshActivity()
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

            helper.getView<ImageView>(R.id.delete).setOnClickListener(clickListener)
            helper.getView<TextView>(R.id.btnCancelOrder).setOnClickListener(clickListener)
            // Hands the evaluation screen the product id, its thumbnail and the order id.
            helper.getView<TextView>(R.id.btnEvaluate).setOnClickListener {
                val intent = Intent(mContext, PublishEvaluateActivity::class.java)
                intent.putExtra("productId", item.product.id)
                intent.putExtra("productThumb", item.product.thumb)
                intent.putExtra("orderId", item.id)
                mContext.startActivity(intent)
            }

            //查看物流
            helper.getView<TextView>(R.id.btnLogistics).setOnClickListener {
                val intent = Intent(mContext, LogisticsActivity::class.java)
                intent.putExtra("shipFormId", item.shipFormId)
                mContext.startActivity(intent)
            }

            // Product type 1 opens OrderDetailActivity; any other type opens the ordinary detail
            // screen. Both receive the order id.
            helper.getView<LinearLayout>(R.id.root).setOnClickListener {
                if (item.product.type == 1) {
                    val intent = Intent(mContext, OrderDetailActivity::class.java)
                    intent.putExtra("id", item.id)
                    mContext.startActivity(intent)

                } else {
                    val intent = Intent(mContext, OrdinaryOrderDetailActivity::class.java)
                    intent.putExtra("id", item.id)
                    mContext.startActivity(intent)

                }
            }

            //升级彩蛋
            helper.getView<TextView>(R.id.btnUpgrade).setOnClickListener {
                showUpgradeDialog()
            }

            // Builds the same game URL as the dialog's apple entry, so a waiting order returns to
            // its game page.
            helper.getView<TextView>(R.id.btnWait).setOnClickListener {
                val url = Api.APPLEURL + "/?sessionid=" + session + "&orderid=" + item.id + "&platform=1"
                H5GameActivity.goWebActivity(url, mContext)
            }

            // Picks the return-goods screen by product type, the same split as the row click.
            helper.getView<TextView>(R.id.backGoods).setOnClickListener {
                if (item.product.type == 1) {
                    BackGoodsActivity.goBackGoodsActivity(mContext, item.id)
                } else {
                    OrdinaryBackGoodsActivity.goBackGoodsActivity(mContext, item.id)
                }
            }

            helper.getView<TextView>(R.id.btnRemind).setOnClickListener {
                // Shows only a local toast; no request is sent.
                centerToast(mContext, "商家已经接到您的申请，请耐心等候哦")
            }

        }
    }
}
