/*
 * Fetches the current App.user's records from Api.findStarOfferList ten at a time and shows them
 * in a RecyclerView with pull-to-refresh and load-more. onRefresh and onLoadMoreRequested each
 * wait one second, then call getDianZanList or getDianZanListMore. Both post the same JSON body
 * built from session, skip and the user id, and both change the shared list that the adapter
 * wraps. Refresh turns off load-more until its reply arrives, and load-more turns off the swipe
 * layout until its reply arrives, so the user cannot start one while the other is pending.
 * MyDianZanAdapter binds each record's user, score, offer text, date and up to nine photos.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.App
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.GlideOptions
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.DianZanBean
import com.dorlanix.tm.bean.DianZanList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.ui.widget.EmptyListView
import com.dorlanix.tm.util.TimeUtils
import kotlinx.android.synthetic.main.activity_my_dianzan.*
import org.json.JSONObject

class MyDianZanActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Offset of the next page to request. Refresh resets it to 0 (and back if it fails), and it
     * only moves forward by the page size of 10 after a page arrives, so a failed or empty load
     * asks for the same offset again. For example, after a refresh and one extra page, skip is 20.
     */
    var skip = 0
    /**
     * Read and written through the Preference delegate under the key "session"; every request
     * sends it unchanged.
     */
    var session by Preference("session", "")
    var list = ArrayList<DianZanBean>()
    /**
     * The adapter is given this same list object, so the fetch methods change it in place and then
     * call notifyDataSetChanged. Assigning a new list to the field would leave the adapter showing
     * the old one.
     */
    var adapter = MyDianZanAdapter(R.layout.mydianzan_item, list)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_dianzan)
        initView()
        // This first load runs with skip at 0, so shown is also 0 and a failure leaves skip at 0.
        getDianZanList()
    }

    private fun initView() {
        back.setOnClickListener {
            finish()
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        swipeLayout.setOnRefreshListener(this)

        // BaseQuickAdapter calls onLoadMoreRequested when recyclerView is scrolled to its last
        // row.
        adapter.setOnLoadMoreListener(this, recyclerView)
        // Shown by the adapter whenever list has no rows, for example after a first load that
        // returns nothing.
        adapter.setEmptyView(EmptyListView.getEmptyView(this, "赶紧去购物参加比赛吧", R.mipmap.my_dianzan_empty))
    }

    /**
     * Reloads the first page and replaces everything shown. A failed reload keeps the rows shown,
     * so it gives back their offset.
     */
    private fun getDianZanList() {
        // Saved before the reset so onFail can restore the offset of the rows still on screen.
        val shown = skip
        skip = 0
        val obj = JSONObject()
        val opt = JSONObject()
        val where = JSONObject()

        where.put("userId",App.user?.id)
        opt.put("skip", skip)
        opt.put("take", 10)
        opt.put("where", where)
        obj.put("session", session)
        obj.put("opts", opt)
        OkGo.post<String>(Api.findStarOfferList()).upJson(obj).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                val dianzanList = Gson().fromJson(response, DianZanList::class.java)
                // Clearing before adding makes the reply replace the old rows. After this, skip
                // always goes from 0 to 10, however many rows came back.
                list.clear()
                list.addAll(dianzanList.list)
                skip += 10
                adapter.notifyDataSetChanged()
                // Undoes the setEnableLoadMore(false) from onRefresh.
                adapter.setEnableLoadMore(true)
                swipeLayout.isRefreshing = false
            }

            override fun onFail(info: String) {
                centerToast(this@MyDianZanActivity, info)
                skip = shown
                adapter.setEnableLoadMore(true)
                swipeLayout.isRefreshing = false
            }
        })
    }

    /**
     * Requests the page at the current skip and appends it. An empty reply calls loadMoreEnd and
     * leaves skip unchanged. A failure calls loadMoreFail, so the next attempt asks for the same
     * offset.
     */
    private fun getDianZanListMore() {
        val obj = JSONObject()
        val opt = JSONObject()
        val where = JSONObject()

        where.put("userId",App.user?.id)

        opt.put("skip", skip)
        opt.put("take", 10)
        opt.put("where", where)
        obj.put("session", session)
        obj.put("opts", opt)
        OkGo.post<String>(Api.findStarOfferList()).upJson(obj).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                val dianzanList = Gson().fromJson(response, DianZanList::class.java)
                // An empty page is treated as the end of the data.
                if (dianzanList.list.isEmpty()) {
                    adapter.loadMoreEnd()
                    swipeLayout.isEnabled = true
                } else {
                    list.addAll(dianzanList.list)
                    adapter.notifyDataSetChanged()
                    adapter.loadMoreComplete()
                    swipeLayout.isEnabled = true
                    // The offset moves only after rows are appended, for example from 10 to 20
                    // after the second page.
                    skip += 10
                }
            }

            override fun onFail(info: String) {
                centerToast(this@MyDianZanActivity, info)
                // Turns the swipe layout back on after onLoadMoreRequested turned it off.
                swipeLayout.isEnabled = true
                adapter.loadMoreFail()
            }
        })
    }

    override fun onRefresh() {
        // Stops a scroll to the bottom from fetching more during the delay and while the reload is
        // in flight.
        adapter.setEnableLoadMore(false)
        // A Handler created here runs the reload on the main thread one second later.
        Handler().postDelayed({
            getDianZanList()
        }, 1000)
    }


    override fun onLoadMoreRequested() {
        // Stops a pull-to-refresh from replacing the list while the appended page is pending.
        swipeLayout.isEnabled = false
        Handler().postDelayed({
            getDianZanListMore()
        }, 1000)
    }

    /**
     * Binds one record per row from mydianzan_item; rows are recycled views, so every field is set
     * again on each call.
     */
    class MyDianZanAdapter(layoutResId: Int, data: MutableList<DianZanBean>) : BaseQuickAdapter<DianZanBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: DianZanBean) {
            Glide.with(mContext).load(item.user.photo).into(helper.getView<ImageView>(R.id.mydianzan_img_header))
            helper.getView<TextView>(R.id.name).text = item.user.nickname
            helper.getView<TextView>(R.id.zanNum).text = item.score.toString()
            helper.getView<TextView>(R.id.content).text = item.starOffer.content
            // useDate is turned into a Long and formatted by TimeUtils.stampToDate.
            helper.getView<TextView>(R.id.time).text = TimeUtils().stampToDate(item.useDate.toLong())

            // A recycled row still holds the previous item's photos, so all three rows are emptied
            // before new ones are added.
            helper.getView<LinearLayout>(R.id.mydianzan_layout_img1).removeAllViews()
            helper.getView<LinearLayout>(R.id.mydianzan_layout_img2).removeAllViews()
            helper.getView<LinearLayout>(R.id.mydianzan_layout_img3).removeAllViews()

            // Photos are laid out in rows of three; anything past the ninth is skipped
            for (i in 0 until (item.starOffer.photos.size)) {
                Log.e("TAG", "i=" + i)
                // Index i goes to row i / 3; for example, i = 4 lands in mydianzan_layout_img2,
                // and i = 9 or more matches no branch.
                when (i) {
                    0, 1, 2 -> {
                        val imageView = ImageView(mContext)
                        // Each photo is a 110 dp square; rightMargin is set in raw pixels, not dp.
                        val layoutParams = LinearLayout.LayoutParams(mContext.dp2px(110f), mContext.dp2px(110f))
                        layoutParams.rightMargin = 4
                        imageView.layoutParams = layoutParams
                        imageView.scaleType = ImageView.ScaleType.FIT_XY
                        // Loaded with the rounded-corner options from
                        // GlideOptions.ObtainRoundOptions(5).
                        Glide.with(mContext).load(item.starOffer.photos.get(i))
                                .apply(GlideOptions.ObtainRoundOptions(5))
                                .into(imageView)
                        helper.getView<LinearLayout>(R.id.mydianzan_layout_img1).addView(imageView)
                    }
                    3, 4, 5 -> {
                        val imageView = ImageView(mContext)
                        val layoutParams = LinearLayout.LayoutParams(mContext.dp2px(110f), mContext.dp2px(110f))
                        layoutParams.rightMargin = 4
                        imageView.layoutParams = layoutParams
                        imageView.scaleType = ImageView.ScaleType.FIT_XY
                        Glide.with(mContext).load(item.starOffer.photos.get(i))
                                .apply(GlideOptions.ObtainRoundOptions(5))
                                .into(imageView)
                        helper.getView<LinearLayout>(R.id.mydianzan_layout_img2).addView(imageView)
                    }
                    6, 7, 8 -> {
                        val imageView = ImageView(mContext)
                        val layoutParams = LinearLayout.LayoutParams(mContext.dp2px(110f), mContext.dp2px(110f))
                        layoutParams.rightMargin = 4
                        imageView.layoutParams = layoutParams
                        imageView.scaleType = ImageView.ScaleType.FIT_XY
                        Glide.with(mContext).load(item.starOffer.photos.get(i))
                                .apply(GlideOptions.ObtainRoundOptions(5))
                                .into(imageView)
                        helper.getView<LinearLayout>(R.id.mydianzan_layout_img3).addView(imageView)
                    }
                }
            }
        }
    }
}
