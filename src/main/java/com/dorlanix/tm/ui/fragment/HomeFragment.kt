/*
 * Shows a home screen with a two-column product grid that loads one page at a time, under a header
 * that holds an image banner, a fixed category grid and a scrolling notice ticker. initView finds
 * the views and builds the adapter and header, then sends separate POST requests for products,
 * banner slides and notices; each callback parses its JSON with Gson and fills its view. Paging
 * state is shared between skip and mDataList: getData reloads the first page and getDataMore
 * appends the next. Pull-to-refresh and load-more are kept apart by switching load-more and the
 * swipe layout on and off.
 */
package com.dorlanix.tm.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.BannerBeanList
import com.dorlanix.tm.bean.NoticeBean
import com.dorlanix.tm.bean.NoticeList
import com.dorlanix.tm.bean.Product
import com.dorlanix.tm.bean.ProductList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.activity.CartActivity
import com.dorlanix.tm.ui.activity.CityChooseActivity
import com.dorlanix.tm.ui.activity.ProductActivity
import com.dorlanix.tm.ui.activity.SearchActivity
import com.dorlanix.tm.ui.adapter.GameGridAdapter
import com.dorlanix.tm.ui.adapter.HomeAdapter
import com.dorlanix.tm.ui.widget.GlideBannerLoader
import com.dorlanix.tm.ui.widget.IosDialog
import com.dorlanix.tm.util.LoginUtil
import com.sunfusheng.marqueeview.MarqueeView
import com.youth.banner.Banner
import org.json.JSONObject

@Suppress("UNREACHABLE_CODE")
class HomeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    lateinit var recyclerView: RecyclerView
    lateinit var search: TextView
    lateinit var address: TextView
    lateinit var cart: ImageView
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var homeAdapter: HomeAdapter
    /**
     * Offset of the next page to fetch. It becomes 10 after the first page loads, then grows by 10
     * for each non-empty extra page. For example, after the first page and two extra pages it is
     * 30.
     */
    var skip: Int = 0
    /**
     * The adapter is built on this exact list, so it is changed in place and then notified.
     * Putting a new list here would leave the adapter showing the old one.
     */
    var mDataList = ArrayList<Product>()

    companion object {
        val HOME = "HOME"

        // Attaches an empty argument Bundle; nothing is read from it in this class.
        fun newInstance(): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId() = R.layout.home_fragment

    override fun lazyLoad() {

    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.recyclerView)
        search = view.findViewById(R.id.search)
        address = view.findViewById(R.id.address)
        cart = view.findViewById(R.id.cart)
        mSwipeRefreshLayout = view.findViewById(R.id.swipeLayout)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = GridLayoutManager(mActivity,2)
        // The adapter has to exist before initTop, which adds the header and click listeners to
        // it.
        homeAdapter = HomeAdapter(R.layout.home_item, mDataList)
        homeAdapter.openLoadAnimation()
        initSearch()
        initTop()
        getData()
        initBanner()
        // This must come after initTop, because it uses marqueeView straight away and marqueeView
        // is only assigned there.
        getNoticeList()
    }

    /**
     * Reused on every banner load and cleared first, so slides from an earlier load are not kept.
     */
    var images = ArrayList<String>()
    private fun initBanner() {
        val obj  = JSONObject()
        obj.put("skip", 0)
        obj.put("take", 10)
        val data = JSONObject()
        data.put("opts", obj)
        // Asks for the first ten slides with the body {"opts":{"skip":0,"take":10}}.
        OkGo.post<String>(Api.findSlide())
                .upJson(data)
                .execute(object : MyCallback() {
                    override fun onFail(info: String) {
                        mActivity.centerToast(info)
                    }

                    override fun onSuccess(response: String?) {
                        val json = Gson().fromJson(response, BannerBeanList::class.java)
                        images.clear()
                        for (bean in json.list) {
                            images.add(bean.image)
                        }
                        banner.setImages(images)
                        banner.start()
                        // The index it maps into json.list from this response. Each reload sets a
                        // new listener over the newest slide list.
                        banner.setOnBannerListener {
                            val intent = Intent(mActivity,ProductActivity::class.java)
                            intent.putExtra("ProductId",json.list[it].productId)
                            startActivity(intent)
                        }
                    }
                })
    }


    private fun initSearch() {
        search.setOnClickListener {
            startActivity(Intent(mActivity, SearchActivity::class.java))
        }
        cart.setOnClickListener {
            // Opening the cart happens only inside the callback passed to LoginUtil.checkLogin.
            LoginUtil.checkLogin(mActivity, object: LoginUtil.LoginForCallBack {
                override fun callBack() {
                    startActivity(Intent(mActivity, CartActivity::class.java))
                }
            })
        }
        address.setOnClickListener {
            // Request code 1000 is the one onActivityResult checks for.
            startActivityForResult(Intent(mActivity, CityChooseActivity::class.java), 1000)
        }
    }

    private val typeImage = intArrayOf(
            R.mipmap.type_image_1,
            R.mipmap.type_image_2,
            R.mipmap.type_image_3,
            R.mipmap.type_image_4
    )
    lateinit var banner: Banner
    lateinit var gridView: GridView
    lateinit var marqueeView: MarqueeView
    private fun initTop() {
        // The parent is passed only for layout params and the view is not attached here; the
        // adapter adds it as a header.
        val inflate = layoutInflater.inflate(
                R.layout.home_fragment_head,
                recyclerView.parent as ViewGroup, false)
        homeAdapter.addHeaderView(inflate)
        homeAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            val intent = Intent(mActivity,ProductActivity::class.java)
            // position indexes mDataList directly, the list this adapter was built on.
            intent.putExtra("ProductId", mDataList[position].id)
            startActivity(intent)
        }
        // 加载更多的View
        homeAdapter.setLoadMoreView(CustomLoadMoreView())
        // Load-more is tied to recyclerView and calls onLoadMoreRequested on this fragment.
        homeAdapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = homeAdapter
        banner = inflate.findViewById(R.id.banner)
        banner.setImageLoader(GlideBannerLoader())
        // banner style and indicator gravity as raw library values
        banner.setBannerStyle(1)
        banner.setIndicatorGravity(6)


        gridView = inflate.findViewById(R.id.gridView)
        val gameGridAdapter = GameGridAdapter(typeImage, mActivity)
        gridView.adapter = gameGridAdapter

        marqueeView = inflate.findViewById(R.id.marqueeView)
        // marList is built from noticeList.list in the same order, so a ticker position points to
        // the matching notice. noticeList is only assigned once the notice request succeeds.
        marqueeView.setOnItemClickListener { position, _ ->
            findNoticeById(noticeList.list[position].id)
        }
    }

    /**
     * Posts {"noticeId": id} and shows the notice content in a dialog whose button closes it.
     */
    fun findNoticeById(id: Int) {
        val obj = JSONObject()
        obj.put("noticeId", id)
        OkGo.post<String>(Api.findNoticeById())
                .upJson(obj)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        val notice = Gson().fromJson(response, NoticeBean::class.java)
                        IosDialog.showIosDialog(mActivity, notice.content, View.OnClickListener { IosDialog.dismissDialog() })
                    }

                    override fun onFail(info: String) {
                        mActivity.centerToast(info)
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        Log.e("TAG", "onResume  height:" + recyclerView.height)
    }

    /**
     * Always restarts from the first page. The body is
     * {"opts":{"skip":0,"take":10,"order":{"sort":"DESC"},"where":{"type":2}}}.
     */
    private fun getData() {
        skip = 0
        val root = JSONObject()
        val data = JSONObject()
        data.put("skip", skip)
        data.put("take", 10)
        val order = JSONObject()
        order.put("sort", "DESC")
        data.put("order", order)
        val where = JSONObject()
        where.put("type", 2)
        data.put("where", where)
        root.put("opts", data)
        OkGo.post<String>(Api.findProductList())
                .upJson(root)
                .execute(object : MyCallback() {
                    // Load-more is switched back on even when this fails, because onRefresh turned
                    // it off; the old list stays on screen.
                    override fun onFail(info: String) {
                        mActivity.centerToast(info)
                        homeAdapter.setEnableLoadMore(true)
                    }

                    override fun onSuccess(response: String) {
                        val list = Gson().fromJson(response, ProductList::class.java)
                        // Replaces the whole list rather than appending, so a refresh does not add
                        // duplicates.
                        mDataList.clear()
                        mDataList.addAll(list.list)
                        homeAdapter.notifyDataSetChanged()
                        homeAdapter.setEnableLoadMore(true)
                        // Adding 10 to the reset value 0 points the next extra page at offset 10.
                        skip += 10
                    }
                })
    }


    /**
     * Same query as getData, but it uses the current skip and appends the results.
     */
    private fun getDataMore() {
        val root = JSONObject()
        val data = JSONObject()
        data.put("skip", skip)
        data.put("take", 10)
        val order = JSONObject()
        order.put("sort", "DESC")
        data.put("order", order)
        val where = JSONObject()
        where.put("type", 2)
        data.put("where", where)
        root.put("opts", data)
        OkGo.post<String>(Api.findProductList())
                .upJson(root)
                .execute(object : MyCallback() {
                    override fun onFail(info: String) {
                        mActivity.centerToast(info)
                        homeAdapter.loadMoreFail()
                        // Turns pull-to-refresh back on, since onLoadMoreRequested turned it off;
                        // every outcome below does the same.
                        mSwipeRefreshLayout.isEnabled = true
                    }

                    override fun onSuccess(response: String?) {
                        val list = Gson().fromJson(response, ProductList::class.java)
                        // An empty page ends paging and leaves skip unchanged. For example, with
                        // skip at 20 and no results, loadMoreEnd is called and skip stays 20.
                        if (list.list.isEmpty()) {
                            homeAdapter.loadMoreEnd()
                            mSwipeRefreshLayout.isEnabled = true
                        } else {
                            mDataList.addAll(list.list)
                            homeAdapter.notifyDataSetChanged()
                            homeAdapter.loadMoreComplete()
                            mSwipeRefreshLayout.isEnabled = true
                            // skip only moves forward when rows arrived, so a failed request
                            // retries the same offset.
                            skip += 10
                        }
                    }
                })

    }

    private fun getNoticeList() {
        // Starts the ticker with whatever titles marList already holds (none on the first call),
        // then restarts it once the request succeeds.
        marqueeView.startWithList(marList)
        val root = JSONObject()
        val data = JSONObject()
        data.put("skip", 0)
        data.put("take", 10)
        root.put("opts", data)
        OkGo.post<String>(Api.findNoticeList())
                .upJson(root)
                .execute(object : MyCallback() {
                    // Failure is ignored, so the ticker keeps its earlier titles.
                    override fun onFail(info: String?) {

                    }

                    override fun onSuccess(response: String) {
                        val list = Gson().fromJson(response, NoticeList::class.java)
                        // Stored so ticker clicks can look up the id of the notice they point to.
                        noticeList = list
                        marList.clear()
                        for (bean in list.list) {
                            marList.add(bean.title)
                        }
                        marqueeView.startWithList(marList)
                    }
                })
    }

    /**
     * Titles shown by the ticker, kept in the same order as noticeList.list.
     */
    private var marList = ArrayList<String>()
    private lateinit var noticeList: NoticeList

    /**
     * After one second, turns off load-more so an extra page can't be added during the reload,
     * hides the spinner, and then reloads the first product page and the banner. Notices are not
     * reloaded here.
     */
    override fun onRefresh() {
        Handler().postDelayed({
            homeAdapter.setEnableLoadMore(false)
            mSwipeRefreshLayout.isRefreshing = false
            getData()
            initBanner()
        }, 1000)
    }

    override fun onLoadMoreRequested() {
        // Waits one second before fetching. Pull-to-refresh is disabled from now until getDataMore
        // finishes.
        mSwipeRefreshLayout.isEnabled = false
        // getDataMore runs one second after the adapter asks for more data.
        Handler().postDelayed({
            getDataMore()
        }, 1000)
    }

    /**
     * Copies the "address" extra into the address label, but only for request code 1000 with
     * RESULT_OK and a non-null Intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                address.text = data.getStringExtra("address")
            }

        }
    }

}
