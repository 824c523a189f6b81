/*
 * Shows product search results in a two-column grid and lets the user re-sort them. onCreate wires
 * the views, copies an optional "text" extra into the search box and fires the first search. Every
 * search goes through getData, which posts the box text and the current priceSort and salesSort to
 * the search endpoint, then replaces the whole list with the reply. Each filter control first
 * resets all filter styling and both sort fields through clearFilter, then sets its own sort and
 * calls getData.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.Product
import com.dorlanix.tm.bean.ProductList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.obtainColor
import com.dorlanix.tm.obtainDrawable
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.adapter.HomeAdapter
import kotlinx.android.synthetic.main.activity_goods.*
import org.json.JSONObject

class GoodsActivity : AppCompatActivity(), BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    private var searchText = ""
    /**
     * This is the list handed to homeAdapter below, so getData refills it in place instead of
     * assigning a new list; item clicks also index into it by adapter position.
     */
    var mDataList: ArrayList<Product> = arrayListOf()

    val homeAdapter = HomeAdapter(R.layout.home_item, mDataList)
    val asc = "asc"
    val desc = "desc"

    /**
     * Counts presses of the price control; clearFilter does not reset it, so the price direction
     * keeps alternating even after another filter was used in between.
     */
    private var clickNum = 0
    private var priceSort = "" //商品价格，asc升序,desc降序
    private var salesSort = "" //商品销量排序，asc升序,desc降序

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods)
        initView()
        initFilter()
        // getFilter must run before getData, otherwise the search box is still empty on start and
        // getData stops with a toast.
        getFilter()
        initList()
        getData()
    }

    internal fun getData() {
        // Empty or null box text aborts the search with a toast and leaves the current list
        // untouched.
        if (editSearch.text.isNullOrEmpty()) {
            centerToast(this, "请输入搜索关键词")
            return
        }
        // The body is {"searchStr": text, "orderBy": {...}}; an unset sort field is left out, so
        // with no filter active orderBy is sent as an empty object.
        val js = JSONObject()
        js.put("searchStr", editSearch.text)

        val orderBy = JSONObject()
        if (priceSort.isNotEmpty()) {
            orderBy.put("price", priceSort)
        }
        if (salesSort.isNotEmpty()) {
            orderBy.put("sales", salesSort)
        }
        js.put("orderBy", orderBy)

        OkGo.post<String>(Api.searchProduct())
                .upJson(js)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {

                        val list = Gson().fromJson<ProductList>(response, ProductList::class.java)
                        // A successful reply replaces the full list rather than appending to it,
                        // so results are not paged here.
                        mDataList.clear()
                        mDataList.addAll(list.list)
                        homeAdapter.notifyDataSetChanged()
                    }

                    // On failure the message passed by MyCallback is shown and the previous
                    // results stay on screen.
                    override fun onFail(info: String) {
                        centerToast(this@GoodsActivity, info)
                    }
                })

    }

    private fun getFilter() {
        searchText = intent.getStringExtra("text") ?: ""
        if (searchText.isNotEmpty()) {
            editSearch.setText(searchText)
        }
    }

    private fun initView() {
        back.setOnClickListener { finish() }

        back_top.setOnClickListener {
            recyclerView.smoothScrollToPosition(0)
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val firstPosition: Int
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // The back-to-top button hides at rest only when item 0 is showing. The cast works
                // because GridLayoutManager extends LinearLayoutManager.
                firstPosition = layoutManager.findFirstVisibleItemPosition()
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (firstPosition == 0)
                        back_top.visibility = View.INVISIBLE
                    else
                        back_top.visibility = View.VISIBLE
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Any drag hides the button; it comes back only when scrolling settles away
                    // from the top.
                    back_top.visibility = View.INVISIBLE
                }
            }
        })
        swipeLayout.setOnRefreshListener(this)
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        // Any editor action starts a search, and returning true consumes the event.
        editSearch.setOnEditorActionListener { _, _, _ ->
            getData(); true
        }

    }


    private fun initList() {
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        homeAdapter.openLoadAnimation()
        homeAdapter.setLoadMoreView(CustomLoadMoreView())
        homeAdapter.setOnLoadMoreListener(this, recyclerView)
        homeAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            val intent = Intent(this@GoodsActivity, ProductActivity::class.java)
            intent.putExtra("ProductId", mDataList[position].id)
            startActivity(intent)
        }
        recyclerView.adapter = homeAdapter
    }

    private fun initFilter() {
        // Checking sets both price and sales ascending; unchecking leaves both unset, as
        // clearFilter already did. clearFilter changes only styling and sort fields, not the
        // checked state of the other controls.
        synthesize.setOnCheckedChangeListener { button, isChecked ->
            clearFilter()
            if (isChecked) {
                button.setTextColor(obtainColor(this, R.color.title_text))
                button.paint.setFakeBoldText(true)
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, obtainDrawable(this, R.mipmap.sales_check), null)

                priceSort = asc
                salesSort = asc

            } else {
                button.setTextColor(obtainColor(this, R.color.gray_66))
                button.paint.setFakeBoldText(false)
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, obtainDrawable(this, R.mipmap.sales_normal), null)

                priceSort = ""
                salesSort = ""
            }
            getData()
        }
        // Unlike synthesize, only salesSort is set, so a checked volume sends an orderBy with a
        // sales key and no price key.
        volume.setOnCheckedChangeListener { button, isChecked ->
            clearFilter()
            if (isChecked) {
                button.setTextColor(obtainColor(this, R.color.title_text))
                button.paint.setFakeBoldText(true)
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, obtainDrawable(this, R.mipmap.sales_check), null)
                salesSort = asc
            } else {
                button.setTextColor(obtainColor(this, R.color.gray_66))
                button.paint.setFakeBoldText(false)
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, obtainDrawable(this, R.mipmap.sales_normal), null)
                salesSort = ""
            }
            getData()
        }
        price.setOnClickListener {
            clearFilter()
            price.setTextColor(obtainColor(this, R.color.title_text))
            price.paint.setFakeBoldText(true)

            // A new listener object is built on every press; it only sets priceSort and swaps the
            // arrow icon, at the same size clearFilter uses for the neutral icon.
            val show = object : OnSortListener {
                //升序
                override fun onAsc() {
                    priceSort = asc
                    price.setDrawable(2, obtainDrawable(this@GoodsActivity, R.mipmap.price_check_up), dp2px(this@GoodsActivity, 6f), dp2px(this@GoodsActivity, 11f))
                }

                //降序
                override fun onDesc() {
                    priceSort = desc
                    price.setDrawable(2, obtainDrawable(this@GoodsActivity, R.mipmap.price_check_down), dp2px(this@GoodsActivity, 6f), dp2px(this@GoodsActivity, 11f))
                }
            }

            // odd clicks sort ascending, even clicks descending
            clickNum++
            if (clickNum % 2 != 0)  show.onAsc()
            else show.onDesc()

            getData()
        }
    }

    /**
     * Restores every filter control to its unselected look and clears both sort fields; each
     * filter handler calls this first, so only one sort choice applies at a time.
     */
    internal fun clearFilter() {
        synthesize.setTextColor(obtainColor(this, R.color.gray_66))
        volume.setTextColor(obtainColor(this, R.color.gray_66))
        price.setTextColor(obtainColor(this, R.color.gray_66))

        synthesize.paint.setFakeBoldText(false)
        volume.paint.setFakeBoldText(false)
        price.paint.setFakeBoldText(false)

        synthesize.setCompoundDrawablesWithIntrinsicBounds(null, null, obtainDrawable(this, R.mipmap.sales_normal), null)
        volume.setCompoundDrawablesWithIntrinsicBounds(null, null, obtainDrawable(this, R.mipmap.sales_normal), null)
        price.setDrawable(2, obtainDrawable(this, R.mipmap.price_check_normal), dp2px(this, 6f), dp2px(this, 11f))

        priceSort = ""
        salesSort = ""

    }

    override fun onRefresh() {
        // Load-more is switched off while the spinner runs; after 1000 ms the spinner stops and
        // load-more is enabled again, and no request is made.
        homeAdapter.setEnableLoadMore(false)
        Handler().postDelayed({
            swipeLayout.isRefreshing = false
            homeAdapter.setEnableLoadMore(true)
        }, 1000)
    }

    override fun onLoadMoreRequested() {
        // Mirrors onRefresh: pull-to-refresh is disabled while loading, and after 1000 ms
        // loadMoreEnd marks the list as having no further pages before swiping is enabled again.
        swipeLayout.isEnabled = false
        Handler().postDelayed({
            homeAdapter.loadMoreEnd()
            swipeLayout.isEnabled = true
        }, 1000)
    }

    /**
     * These are the price sort callbacks: onAsc for ascending and onDesc for descending.
     */
    interface OnSortListener {
        fun onAsc()
        fun onDesc()
    }


}
