/*
 * Shows a paged list of like entries, fetched by POST with the session and a skip/take offset of
 * ten. Swipe-to-refresh reloads the first page, and scrolling to the end appends the next one.
 * Both triggers wait one second on a Handler before requesting. While one is pending the other is
 * switched off, and each of its callbacks turns it back on. The shared list backs the adapter, and
 * each bound row posts a per-second countdown to the adapter's own Handler, which onDestroy
 * empties.
 */
package com.dorlanix.tm.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.widget.ImageView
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
import com.dorlanix.tm.util.TimeUtils
import kotlinx.android.synthetic.main.activity_dianzan.*
import org.json.JSONObject

class DianZanActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Offset sent by the next load-more request, counted in pages of ten. It grows only on a
     * non-empty page and is reset by a refresh.
     */
    var skip = 0
    /**
     * The same instance is the adapter's data, so changes here show after notifyDataSetChanged,
     * and item clicks index into it by position.
     */
    var list = ArrayList<DianZanBean>()
    var adapter = DianZanAdapter(R.layout.dianzan_item, list)
    /**
     * Read through the Preference delegate under key "session" and sent with every list request.
     */
    var session by Preference("session", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dianzan)
        initView()
        // The first page loads once the views and listeners are set up; skip is still 0 here.
        getDianZanList()
    }

    private fun initView() {
        back.setOnClickListener {
            finish()
        }
        my_dianzan.setOnClickListener {
            startActivity(Intent(this, MyDianZanActivity::class.java))
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        swipeLayout.setOnRefreshListener(this)
        adapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = adapter
        adapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                DianZanDetailActivity.goDianZanDetailActivity(this@DianZanActivity, list[position])
            }
        }
    }

    private fun getDianZanList() {
        // A refresh always starts again from the first page. The success callback then advances
        // the offset to 10.
        // A failed refresh keeps the rows shown, so it gives back their offset.
        val shown = skip
        skip = 0
        val jsonObject = JSONObject()
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 10)
        jsonObject.put("session", session)
        jsonObject.put("opts", opts)
        OkGo.post<String>(Api.findStarOfferList())
            .upJson(jsonObject)
            .execute(object : MyCallback() {
                override fun onSuccess(response: String) {
                    val json = Gson().fromJson(response, DianZanList::class.java)
                    // Replaces rather than appends, so a refresh drops pages loaded earlier.
                    list.clear()
                    list.addAll(json.list)
                    skip += 10
                    adapter.notifyDataSetChanged()
                    // Turns load-more back on after onRefresh switched it off.
                    adapter.setEnableLoadMore(true)
                    swipeLayout.isRefreshing = false
                }

                override fun onFail(info: String) {
                    centerToast(info)
                    // For example, with 30 rows shown, skip was 30, went to 0 for the request and
                    // returns to 30, so the next load-more asks for rows from 30 onward.
                    skip = shown
                    adapter.setEnableLoadMore(true)
                    swipeLayout.isRefreshing = false
                }
            })
    }

    private fun getDianZanListMore() {
        val jsonObject = JSONObject()
        val opts = JSONObject()
        // Asks for the ten rows after those counted by skip; skip 20 asks for rows 20 to 29.
        opts.put("skip", skip)
        opts.put("take", 10)
        jsonObject.put("session", session)
        jsonObject.put("opts", opts)
        OkGo.post<String>(Api.findStarOfferList())
            .upJson(jsonObject)
            .execute(object : MyCallback() {
                override fun onSuccess(response: String) {
                    val json = Gson().fromJson(response, DianZanList::class.java)
                    // An empty page means there are no more rows: the footer shows the end and
                    // skip stays put.
                    if (json.list.isEmpty()) {
                        adapter.loadMoreEnd()
                        swipeLayout.isEnabled = true
                    } else {
                        list.addAll(json.list)
                        adapter.notifyDataSetChanged()
                        adapter.loadMoreComplete()
                        swipeLayout.isEnabled = true
                        // Advances by the page size, not by how many rows arrived.
                        skip += 10
                    }
                }

                override fun onFail(info: String) {
                    centerToast(info)
                    swipeLayout.isEnabled = true
                    // Leaves skip unchanged, so a retry requests the same page.
                    adapter.loadMoreFail()
                }
            })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops every row countdown so none runs after the screen is gone.
        adapter.handler.removeCallbacksAndMessages(null)
    }

    override fun onRefresh() {
        // Keeps a new load-more from starting while the refresh is pending; both refresh callbacks
        // turn it back on.
        adapter.setEnableLoadMore(false)
        Handler().postDelayed({
            getDianZanList()
        }, 1000)
    }

    override fun onLoadMoreRequested() {
        // Swipe-refresh stays off until the load-more request succeeds or fails, so a refresh
        // cannot reset skip in the middle of a page.
        swipeLayout.isEnabled = false
        Handler().postDelayed({
            getDianZanListMore()
        }, 1000)
    }

    /**
     * Binds one row per entry and owns the Handler that drives the row countdowns.
     */
    class DianZanAdapter(layoutResId: Int, data: MutableList<DianZanBean>) :
            BaseQuickAdapter<DianZanBean, BaseViewHolder>(layoutResId, data) {
        var session by Preference("session", "")
        /** Runs the rows' countdowns; the screen removes them all when it is destroyed. */
        val handler = Handler()

        @SuppressLint("SimpleDateFormat")
        override fun convert(helper: BaseViewHolder, item: DianZanBean) {
            // Uses the first photo of the offer, so an offer with no photos throws here.
            Glide.with(mContext).load(item.starOffer.photos[0]).apply(GlideOptions.ObtainRoundOptions(15)).into(helper.getView(R.id.image))
            Glide.with(mContext).load(item.user.photo).into(helper.getView(R.id.portrait))
            helper.getView<TextView>(R.id.name).text = item.user.nickname//点赞人
            helper.getView<TextView>(R.id.zanNum).text = item.score.toString()//赏点
            helper.getView<TextView>(R.id.content).text = item.starOffer.content//赏格内容
            helper.getView<TextView>(R.id.time).text = TimeUtils().stampToDate(item.useDate.toLong())

            // A recycled row may still show a liked icon, so the unliked one is set first. The first
            // entry from the current user shows the liked icon and stops the loop.
            helper.getView<ImageView>(R.id.dianzan).setImageResource(R.mipmap.zan_uncheck)
            for (star in item.starOffer.myStarOffers) {
                if (star.userId == App.user?.id) {
                    helper.getView<ImageView>(R.id.dianzan).setImageResource(R.mipmap.zan_check)
                    break
                } else {
                    helper.getView<ImageView>(R.id.dianzan).setImageResource(R.mipmap.zan_uncheck)
                }
            }
            // Each bind replaces the listener, so a click posts this item's starOfferId. Success
            // switches the icon to liked, while failure only shows a toast and keeps the icon.
            helper.getView<ImageView>(R.id.dianzan).setOnClickListener {
                val jsonObject = JSONObject()
                jsonObject.put("session", session)
                jsonObject.put("starOfferId", item.starOfferId)
                OkGo.post<String>(Api.saveMyStarOffer()).upJson(jsonObject).execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        helper.getView<ImageView>(R.id.dianzan).setImageResource(R.mipmap.zan_check)
                    }

                    override fun onFail(info: String) {
                        mContext.centerToast(info)
                    }

                })
            }
            // Countdown until useDate, refreshed every second while time remains. A recycled row's
            // countdown for its former item is stopped first, and its time cleared as in a new row.
            (helper.itemView.tag as? Runnable)?.let { handler.removeCallbacks(it) }
            helper.setText(R.id.hour, "00").setText(R.id.min, "00").setText(R.id.sec, "00")
            val run = object : Runnable {
                override fun run() {
                    // Both times are shifted by the same constant, so their difference is useDate
                    // minus the current time.
                    val now = System.currentTimeMillis() + 7200000
                    val end = item.useDate.toLong() + 7200000
                    Log.e("TAG", TimeUtils().stampToDate(end))
                    // Once the end has passed, the runnable stops posting itself and the row keeps
                    // its last shown values.
                    if (now <= end) {
                        Log.e("TAG", TimeUtils().stampToDate(end - now))
                        // A duration, not a clock time: hours count on past 24.
                        val left = (end - now) / 1000
                        // For example, 90061 seconds left gives 25 hours, 1501 % 60 = 1 minute and
                        // 1 second, shown as 25:01:01.
                        val result = String.format("%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
                        val split = result.split(":")
                        helper.getView<TextView>(R.id.hour).text = split[0]
                        helper.getView<TextView>(R.id.min).text = split[1]
                        helper.getView<TextView>(R.id.sec).text = split[2]
                        handler.postDelayed(this, 1000)
                    }
                }
            }
            // The tag lets the next bind of this view find and cancel this runnable.
            helper.itemView.tag = run
            // The first tick comes after one second, so a new row shows 00:00:00 until then.
            handler.postDelayed(run, 1000)
        }

    }
}
