/*
 * Shows products grouped by category: it fetches the categories as scrollable tabs, and selecting
 * a tab loads that category's first page of products into a two-column grid. Swipe-to-refresh
 * reloads the first page, and reaching the end of the grid appends further pages of ten using the
 * goodsSkip offset. mDataList is the one list the adapter renders, so every load changes it in
 * place and then notifies the adapter. currentTypeId is captured when each request is sent, so
 * replies for a category the user has left can be told apart. The lateinit views are assigned in
 * initView, so they must exist before any request callback touches them.
 */
package com.dorlanix.tm.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.Product
import com.dorlanix.tm.bean.ProductList
import com.dorlanix.tm.bean.TypeListBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.obtainColor
import com.dorlanix.tm.ui.activity.ProductActivity
import com.dorlanix.tm.ui.activity.SearchActivity
import com.dorlanix.tm.ui.adapter.HomeAdapter
import org.json.JSONObject

class TypeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    override fun getLayoutId() = R.layout.type_fragment

    /**
     * Only the category tabs load here; products are requested when a tab is selected.
     */
    override fun lazyLoad() {
        //懒加载
        findCategoryList()
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        tab = view.findViewById(R.id.tab)
        goTop = view.findViewById(R.id.goTop)
        search = view.findViewById(R.id.search)
        recyclerView = view.findViewById(R.id.recyclerView)
        mSwipe = view.findViewById(R.id.swipeLayout)

        mSwipe.setOnRefreshListener(this)
        search.setOnClickListener {
            startActivity(Intent(mActivity, SearchActivity::class.java))
        }

        recyclerView.layoutManager = GridLayoutManager(mActivity,2)
        recyclerView.adapter = adapter

        adapter.openLoadAnimation()
        adapter.setLoadMoreView(CustomLoadMoreView())
        adapter.setOnLoadMoreListener(this,recyclerView)
        // The adapter was built on mDataList itself, so the clicked position indexes that list
        // directly.
        adapter.setOnItemClickListener { _, _, position ->
            val intent = Intent(mActivity,ProductActivity::class.java)
            intent.putExtra("ProductId",mDataList[position].id)
            startActivity(intent)
        }

        initTabLayout()
        initScroll()
    }

    /**
     * 初始化监听
     */
    private fun initScroll() {
        // The button for returning to the top appears only once scrolling stops away from the top,
        // and is hidden while the user drags.
        recyclerView.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val layoutManager = recyclerView?.layoutManager as GridLayoutManager
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    // Position 0 being visible means the grid is already at the top, so the button
                    // is hidden there.
                    if (firstVisibleItemPosition==0) goTop.visibility = View.GONE else goTop.visibility = View.VISIBLE
                }else if (newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    goTop.visibility = View.GONE
                }
            }
        })
        // The button hides itself after the jump, because scrollToPosition may not produce the
        // idle scroll state that would otherwise hide it.
        goTop.setOnClickListener {
            recyclerView.scrollToPosition(0)
            goTop.visibility = View.GONE
        }
    }

    private fun initTabLayout() {
        tab.tabMode = TabLayout.MODE_SCROLLABLE
        tab.setTabTextColors(mActivity.obtainColor(R.color.gray_66), mActivity.obtainColor(R.color.main_color))
        tab.setSelectedTabIndicatorColor(mActivity.obtainColor(R.color.main_color))//指示灯显示的颜色
        // getDimension returns pixels as a float, which is truncated to whole pixels here.
        tab.setSelectedTabIndicatorHeight(resources.getDimension(R.dimen.line).toInt())//指示灯高度
        tab.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tag holds the category id stored in findCategoryList, and it must be set
                // before the request so replies can be compared against it.
                currentTypeId = tab.tag as Int
                findProductsByCategoryId()
            }
        })
    }

    /**
     * 获取顶部tab数据
     */
    private fun findCategoryList() {
        // Asks for at most 20 categories, starting at tabSkip.
        val opts = JSONObject().apply {
            put("skip",tabSkip)
            put("take",20)
        }
        val body = JSONObject().apply {
            put("opts",opts)
        }
        OkGo.post<String>(Api.findCategoryList()).upJson(body)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        // Clearing first means a repeated call replaces the tabs instead of
                        // appending duplicates. On failure the existing tabs stay as they are.
                        tab.removeAllTabs()
                        val typeList = Gson().fromJson<TypeListBean>(response, TypeListBean::class.java)
                        for (item in typeList.list){
                            val tab = tab.newTab()
                            tab.text = item.name
                            tab.tag = item.id
                            this@TypeFragment.tab.addTab(tab)
                        }
                    }

                    override fun onFail(info: String?) {
                    }

                })
    }

    /**
     * 以商品类型获取商品列表
     */
    fun findProductsByCategoryId() {
        // A first-page load always starts again from item 0, whatever offset paging had reached.
        goodsSkip = 0
        // Records the category at send time for the check in onSuccess.
        val typeId = currentTypeId
        val body = JSONObject().apply {
            put("categoryId",currentTypeId)//商品类型Id
            put("skip",goodsSkip)
            put("take",10)
        }
        OkGo.post<String>(Api.findProductsByCategoryId()).upJson(body)
                .execute(object: MyCallback() {
                    override fun onSuccess(response: String) {
                        // The reply for a category the user has already left is dropped.
                        if (typeId != currentTypeId) return
                        val productList = Gson().fromJson<ProductList>(response, ProductList::class.java)
                        // Replaces the contents instead of reassigning mDataList, since the
                        // adapter keeps a reference to this same list.
                        mDataList.clear()
                        mDataList.addAll(productList.list)
                        adapter.notifyDataSetChanged()
                        adapter.setEnableLoadMore(true)
                        // Set to the page size only after a successful load: after the first page
                        // skip is 10, so the next load asks for items 10 to 19.
                        goodsSkip = 10
                    }

                    override fun onFail(info: String) {
                        mActivity.centerToast(info)
                        // Paging is re-enabled even after a failure, so it does not stay off after
                        // a failed refresh.
                        adapter.setEnableLoadMore(true)
                    }
                })
    }

    /**
     * 加载更多
     */
    private fun findProductsByCategoryIdMore() {
        // Uses the offset left by earlier loads: 10 after the first page, 20 after the second, and
        // so on.
        val typeId = currentTypeId
        val body = JSONObject().apply {
            put("categoryId",currentTypeId)//商品类型Id
            put("skip",goodsSkip)
            put("take",10)
        }
        OkGo.post<String>(Api.findProductsByCategoryId()).upJson(body)
                .execute(object : MyCallback() {
                    override fun onFail(info: String) {
                        mActivity.centerToast(info)
                        // goodsSkip is left unchanged, so a retry asks for the same page again.
                        adapter.loadMoreFail()
                        // Every outcome re-enables the swipe that onLoadMoreRequested disabled.
                        mSwipe.isEnabled = true
                    }

                    override fun onSuccess(response: String?) {
                        val productList = Gson().fromJson<ProductList>(response, ProductList::class.java)
                        // A page of a category the user has left only ends the loading. An empty
                        // page ends paging; goodsSkip stays unchanged.
                        if (typeId != currentTypeId) {
                            adapter.loadMoreComplete()
                            mSwipe.isEnabled = true
                        } else if (productList.list.isEmpty()){
                            adapter.loadMoreEnd()
                            mSwipe.isEnabled = true
                        } else {
                            mDataList.addAll(productList.list)
                            adapter.notifyDataSetChanged()
                            adapter.loadMoreComplete()
                            mSwipe.isEnabled = true
                            // For example, 10 becomes 20 after the second page, so the next
                            // request starts at item 20.
                            goodsSkip += 10
                        }
                    }
                })
    }

    override fun onRefresh() {
        // After a one-second delay, paging is disabled so it cannot append to the list while the
        // first page is reloaded. The spinner stops as soon as the request is sent, not when the
        // reply arrives.
        Handler().postDelayed({
            adapter.setEnableLoadMore(false)
            mSwipe.isRefreshing = false
            findProductsByCategoryId()
        },1000)
    }

    /**
     * 上拉加载更多
     */
    override fun onLoadMoreRequested() {
        // Disabling the swipe keeps a refresh from starting while a page is being loaded.
        mSwipe.isEnabled = false
        Handler().postDelayed({
            findProductsByCategoryIdMore()
        },1000)
    }

    companion object {
        val TYPE = "TYPE"
        /**
         * The fragment gets an empty argument Bundle.
         */
        fun newInstance(): TypeFragment {
            val fragment = TypeFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Offset of the next product page. It is reset to 0 by findProductsByCategoryId and grows by
     * 10 with each non-empty extra page.
     */
    var goodsSkip = 0
    var tabSkip = 0
    /**
     * Stays 0 until a tab has been selected.
     */
    var currentTypeId:Int = 0

    lateinit var mSwipe: SwipeRefreshLayout
    lateinit var tab: TabLayout
    lateinit var goTop:ImageView
    lateinit var search:ImageView
    lateinit var recyclerView: RecyclerView

    var mDataList: ArrayList<Product> = ArrayList()
    /**
     * The adapter renders mDataList directly, so changes to the list show up after a notify call.
     */
    var adapter: HomeAdapter = HomeAdapter(R.layout.home_item,mDataList)
}
