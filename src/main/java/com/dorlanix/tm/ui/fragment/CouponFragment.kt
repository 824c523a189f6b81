/*
 * Shows coupons in a RecyclerView with pull-to-refresh. initView must run before onRefresh,
 * because it assigns the lateinit views that the refresh callback later reads. The adapter is
 * built at construction with no items, so the list shows its empty-state view. The companion
 * factory passes a flag to new instances through the arguments bundle.
 */
package com.dorlanix.tm.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorlanix.tm.Constant
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.widget.EmptyListView

class CouponFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var recyclerView: RecyclerView
    lateinit var swipeLayout: SwipeRefreshLayout
    /**
     * Created with emptyList(), so until data is supplied the empty view attached in initView
     * fills the list.
     */
    var adapter = CouponAdapter(R.layout.order_item,emptyList())
    override fun getLayoutId(): Int = R.layout.order_fragment

    override fun initView(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.recyclerView)
        swipeLayout = view.findViewById(R.id.swipeLayout)
        swipeLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        adapter.setEmptyView(EmptyListView.getEmptyView(mActivity,"还没有相关优惠券哦",R.mipmap.coupon_empty))
        recyclerView.adapter = adapter
    }

    override fun lazyLoad() {

    }

    /**
     * Posts a task that clears the spinner one second later and does nothing else. The no-argument
     * Handler binds to the calling thread's looper, which is the main thread for this callback.
     */
    override fun onRefresh() {
        Handler().postDelayed({
            swipeLayout.isRefreshing = false
        },1000)
    }
    companion object {
        /**
         * Stores the flag under Constant.ORDER_FLAG in the arguments, so it survives the system
         * recreating the fragment.
         */
        fun obtainFragment(flag:Int):CouponFragment{
            val bundle = Bundle();
            bundle.putInt(Constant.ORDER_FLAG,flag)
            val fragment = CouponFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
    class CouponAdapter(layoutResId: Int, data: List<String>) : BaseQuickAdapter<String, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: String) {

        }

    }
}
