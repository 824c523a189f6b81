/*
 * Shows a product's reviews in a list with pull-to-refresh and load-more paging. onCreate reads
 * the product id, connects the swipe layout and the adapter's load-more hook, and loads the first
 * page. A refresh turns load-more off, waits one second and reloads from offset 0. A load-more
 * turns swiping off, waits one second and appends the next page at the current offset. The two
 * paths share `list`, `skip` and `adapter`, and each path turns the other back on when its request
 * ends.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView
import android.widget.LinearLayout

import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.hedgehog.ratingbar.RatingBar
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.ScoreBean
import com.dorlanix.tm.bean.ScoreListBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.util.TimeUtils

import kotlinx.android.synthetic.main.activity_evaluate.*

import org.json.JSONObject

class EvaluateActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    var productId: Int = 0
    /**
     * Offset of the next page to request. findScoreList resets it to 0, and each successful fetch
     * adds 10, so after the first page and one more page it is 20.
     */
    var skip = 0
    var session: String by Preference("session", "")
    var list = ArrayList<ScoreBean>()
    /**
     * The adapter is built on this same `list` instance, so code clears and appends in place and
     * then calls notifyDataSetChanged; reassigning `list` would detach it from the adapter.
     */
    var adapter = EvaluateAdapter(R.layout.item_evaluate, list)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evaluate)

        // Falls back to 0 when the extra is absent, and that value is sent to the server
        // unchanged.
        productId = intent.getIntExtra("productId", 0)

        back.setOnClickListener {
            finish()
        }

        swipeLayout.setOnRefreshListener(this)
        adapter.setLoadMoreView(CustomLoadMoreView())
        // The load-more callback fires when scrolling reaches the end of this RecyclerView.
        adapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findScoreList()
    }

    /**
     * Fetches the first 10 reviews and replaces the list contents rather than appending.
     */
    private fun findScoreList() {
        skip = 0
        val obj = JSONObject()
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)

        obj.put("opts", opts)
        obj.put("productId", productId)

        OkGo.post<String>(Api.findScoreList()).upJson(obj).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                val bean = Gson().fromJson(response, ScoreListBean::class.java)

                list.clear()
                list.addAll(bean.list)
                // After a reload this leaves skip at 10, so the next load-more asks for items 10
                // to 19.
                skip += 10
                adapter.notifyDataSetChanged()
                // Turns load-more back on after onRefresh switched it off, so a refresh and a
                // load-more never overlap.
                adapter.setEnableLoadMore(true)
                swipeLayout.isRefreshing = false
            }

            override fun onFail(info: String) {
                centerToast(this@EvaluateActivity, info)
                adapter.setEnableLoadMore(true)
                swipeLayout.isRefreshing = false
            }

        })
    }

    /**
     * Requests the page at the current skip and appends it to the list.
     */
    private fun findScoreListMore() {
        val obj = JSONObject()
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)

        obj.put("opts", opts)
        obj.put("productId", productId)

        OkGo.post<String>(Api.findScoreList()).upJson(obj).execute(object : MyCallback() {
            override fun onSuccess(response: String?) {
                val bean = Gson().fromJson(response, ScoreListBean::class.java)
                // An empty page is taken as the end of the data. loadMoreEnd stops further
                // load-more calls, and skip is left unchanged.
                if (bean.list.isEmpty()){
                    adapter.loadMoreEnd()
                    swipeLayout.isEnabled = true
                } else {
                    list.addAll(bean.list)
                    adapter.notifyDataSetChanged()
                    adapter.loadMoreComplete()
                    swipeLayout.isEnabled = true
                    // The offset advances only when a page actually arrived.
                    skip += 10
                }
            }

            override fun onFail(info: String) {
                centerToast(this@EvaluateActivity, info)
                swipeLayout.isEnabled = true
                // skip is unchanged here, so a retry asks for the same page again.
                adapter.loadMoreFail()
            }

        })
    }

    /**
     * Load-more is disabled before the one-second delay, so it cannot start while the reload is
     * pending.
     */
    override fun onRefresh() {
        adapter.setEnableLoadMore(false)
        Handler().postDelayed({
            findScoreList()
        }, 1000)
    }

    override fun onLoadMoreRequested() {
        // Swiping stays off until findScoreListMore re-enables it in its success or failure path.
        swipeLayout.isEnabled = false
        Handler().postDelayed({
            findScoreListMore()
        }, 1000)
    }

    class EvaluateAdapter(layoutResId: Int, data: List<ScoreBean>) : BaseQuickAdapter<ScoreBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: ScoreBean) {
            helper.setText(R.id.content, item.content)
            helper.setText(R.id.name, item.user.realname)
            // createdDate is converted to a Long timestamp before TimeUtils formats it.
            helper.setText(R.id.time, TimeUtils().stampToDate(item.createdDate.toLong()))
            helper.getView<RatingBar>(R.id.ratingBar).starCount = 5
            helper.getView<RatingBar>(R.id.ratingBar).star = item.level

            Glide.with(mContext).load(item.user.photo).into(helper.getView<ImageView>(R.id.imageView))

            // Recycled rows may still hold photos from a previous item
            helper.getView<LinearLayout>(R.id.photoLl).removeAllViews()
            if (item.photo != null) {
                for (photo in item.photo) {
                    val imageView = ImageView(mContext)
                    // Each thumbnail is a 75dp square with a 15dp left gap. FIT_XY stretches the
                    // photo to fill that square.
                    val params = LinearLayout.LayoutParams(dp2px(mContext, 75f), dp2px(mContext, 75f))
                    params.leftMargin = dp2px(mContext, 15f)
                    imageView.layoutParams = params
                    imageView.scaleType = ImageView.ScaleType.FIT_XY
                    Glide.with(mContext).load(photo).into(imageView)
                    helper.getView<LinearLayout>(R.id.photoLl).addView(imageView)
                }
            }
        }
    }
}
