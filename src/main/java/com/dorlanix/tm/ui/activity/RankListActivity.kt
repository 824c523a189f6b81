package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.bean.Lottery
import com.dorlanix.tm.bean.RankList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.obtainColor
import com.dorlanix.tm.obtainDrawable
import com.dorlanix.tm.ui.widget.CustomPopWindow
import com.dorlanix.tm.util.SortUtils

import kotlinx.android.synthetic.main.activity_rank_list.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows a ranking list one server record at a time. The header buttons page through the records,
 * filter them by level through a popup, or switch to the games of the current session's user. Each
 * reply's lotteries are copied into `list`, which RankListAdapter renders.
 */
class RankListActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Offset sent as opts.skip. Every request asks for take 1, so skip counts whole records, and
     * each record supplies the full list of lotteries. Both the myGame toggle and each level
     * option reset it to 0.
     */
    var skip = 0
    /**
     * Read and stored through the Preference delegate under the key "session", and sent as
     * request.session with every call.
     */
    var session: String by Preference("session", "")
    /**
     * Shared with the adapter. The callbacks clear and refill this same instance and then call
     * notifyDataSetChanged, so assigning a new list here would leave the adapter showing the old
     * one.
     */
    var list: ArrayList<Lottery> = ArrayList()
    var adapter: RankListAdapter = RankListAdapter(R.layout.item_rank_list, list)
    /**
     * Level filter, set to 1 through 5 by the popup options. While it is 0, getData leaves the
     * where object empty.
     */
    private var trackTag = 0;
    private var myGameFlag = false
    /**
     * Assigned only inside the track click. The option listeners in handleTrack read it, and they
     * can fire only after the popup built in that click is shown, by which point it is set.
     */
    private lateinit var mTrackPopWindow: CustomPopWindow


    /**
     * setContentView must run before initView and initFilter touch the synthetic views. The first
     * getData then loads skip 0 with no level.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rank_list)
        initView()
        initFilter()
        getData()

    }

    private fun initView() {
        back.setOnClickListener {
            finish()
        }
        // A pull gesture calls onRefresh on this activity.
        swipeLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(this@RankListActivity)
        recyclerView.adapter = adapter

    }

    private fun initFilter() {
        // myGame 获取该用户所在对战场次排行榜单
        track.setOnClickListener {
            // Swaps in the fold icon while the popup is open. The same call with the unfold icon
            // in the dismiss listener reverses it.
            track.setDrawable(2, obtainDrawable(R.mipmap.more_fold_white), dp2px(6f), dp2px(4f))
            // The filter view is inflated again on every click, so handleTrack highlights the
            // current trackTag each time it opens.
            val trackView = layoutInflater.inflate(R.layout.rank_list_track_filter_view, null)
            handleTrack(trackView)
            // Every dismiss reloads through getData, whether the user picked an option or touched
            // outside the popup. An option sets trackTag and skip before dismissing, so the reload
            // already uses them.
            mTrackPopWindow = CustomPopWindow.PopupWindowBuilder(this).size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).setView(trackView)
                    .setOutsideTouchable(true)
                    .setOnDissmissListener(PopupWindow.OnDismissListener {
                        shadeView.visibility = View.GONE
                        track.setDrawable(2, obtainDrawable(R.mipmap.more_unfold_white), dp2px(6f), dp2px(4f))
                        getData()
                    }).create()
                    .showAsDropDown(track, Gravity.BOTTOM, 0, 0)
            // The shade stays visible for as long as the popup is open. The dismiss listener hides
            // it again.
            shadeView.visibility = View.VISIBLE
        }
        myGame.setOnClickListener {
            // Each toggle starts the chosen mode from its first record.
            myGameFlag = !myGameFlag
            skip = 0
            if (myGameFlag) {
                myGame.setDrawable(2, obtainDrawable(R.mipmap.more_fold_white), dp2px(6f), dp2px(4f))
                getMyGameData()
            } else {
                myGame.setDrawable(2, obtainDrawable(R.mipmap.more_unfold_white), dp2px(6f), dp2px(4f))
                getData()
            }
        }
        upPage.setOnClickListener {
            // At skip 0 the test sees -1, shows a toast and sends no request. At skip 2 it steps
            // to 1 and fetches.
            if (skip - 1 < 0) {
                centerToast("没有上一页")
            } else {
                skip--
                getData()
            }
        }
        downPage.setOnClickListener {
            // There is no upper bound here. Once skip passes the last record, an empty reply array
            // clears the list.
            skip++
            getData()
        }
    }

    /**
     * Asks the game-list endpoint for the single record at offset skip, optionally limited to
     * trackTag's level. It expects a JSON array whose first element parses as RankList and fills
     * `list` from that element's lotterys.
     */
    fun getData() {
        val request = JSONObject()
        val opts = JSONObject()
        val where = JSONObject()
        val order = JSONObject()
        // With level 0 no level condition is sent.
        if (trackTag != 0) {
            where.put("level", trackTag)
        }
        opts.put("skip", skip)
        opts.put("take", 1)
        order.put("id", -1)
        opts.put("order", order)
        opts.put("where", where)
        request.put("session", session)
        request.put("opts", opts)
        OkGo.post<String>(Api.findGameList()).upJson(request).execute(object : StringCallback() {
            override fun onError(response: Response<String>) {
                swipeLayout.isRefreshing = false
            }

            override fun onSuccess(response: Response<String>) {
                // Every answer ends a pull-to-refresh, an empty page too.
                swipeLayout.isRefreshing = false
                var rankList: RankList
                var noLotterys: Boolean
                val jsonArray = JSONArray(response.body())
                // Only the first array element is read. An empty array empties the list and stops
                // there.
                if (jsonArray.length() > 0) {
                    val objectStr = jsonArray.get(0).toString()
                    rankList = Gson().fromJson(objectStr, RankList::class.java)
                    noLotterys = rankList.lotterys.isEmpty()
                } else {
                    list.clear()
                    adapter.notifyDataSetChanged()
                    return
                }
                // An empty lotterys array also empties the list. Otherwise the list is refilled
                // with the new lotteries.
                if (!noLotterys) {
                    // A non-empty finishTime makes SortUtils.sortLottery reorder the list before
                    // display. Without one, the server's order is kept.
                    if (!rankList.finishTime.isNullOrEmpty()) {
                        list.clear()
                        list.addAll(rankList.lotterys)
                        SortUtils.sortLottery(list)
                        adapter.notifyDataSetChanged()
                        swipeLayout.isRefreshing = false
                    } else {
                        list.clear()
                        list.addAll(rankList.lotterys)
                        adapter.notifyDataSetChanged()
                        swipeLayout.isRefreshing = false
                    }
                } else {
                    list.clear()
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Parses the reply the same way as getData, but it calls the my-game endpoint and sends
     * neither order nor where, so trackTag has no effect on it.
     */
    private fun getMyGameData() {
        val request = JSONObject()
        val opts = JSONObject()
        opts.put("skip", skip)
        opts.put("take", 1)
        request.put("session", session)
        request.put("opts", opts)
        OkGo.post<String>(Api.findMyGameList()).upJson(request).execute(object : StringCallback() {
            override fun onSuccess(response: Response<String>) {
                var rankList: RankList
                var noLotterys: Boolean
                val jsonArray = JSONArray(response.body())
                if (jsonArray.length() > 0) {
                    val objectStr = jsonArray.get(0).toString()
                    rankList = Gson().fromJson(objectStr, RankList::class.java)
                    noLotterys = rankList.lotterys.isEmpty()
                } else {
                    list.clear()
                    adapter.notifyDataSetChanged()
                    return
                }
                if (!noLotterys) {
                    if (!rankList.finishTime.isNullOrEmpty()) {
                        list.clear()
                        list.addAll(rankList.lotterys)
                        SortUtils.sortLottery(list)
                        adapter.notifyDataSetChanged()
                        swipeLayout.isRefreshing = false
                    } else {
                        list.clear()
                        list.addAll(rankList.lotterys)
                        adapter.notifyDataSetChanged()
                        swipeLayout.isRefreshing = false
                    }
                } else {
                    list.clear()
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }

    override fun onRefresh() {
        // After 1000 ms the current skip and trackTag are fetched again. The getData callbacks
        // then stop the spinner.
        Handler().postDelayed({ getData() }, 1000)
    }

    class RankListAdapter(layoutResId: Int, data: List<Lottery>) : BaseQuickAdapter<Lottery, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder?, item: Lottery?) {
            Log.e("TAG", "size" + mData.size)
            // The remainder of adapterPosition picks the row colour. For example, position 3 gives
            // 1 and a rank_pink background, while position 4 gives 0 and white. A null helper
            // yields null, which matches neither branch.
            val type = helper?.adapterPosition?.rem(2)
            when (type) {
            //双数
                0 -> {
                    helper.getView<RelativeLayout>(R.id.background).setBackgroundColor(mContext.obtainColor(R.color.white))
                }
            //单数
                1 -> {
                    helper.getView<RelativeLayout>(R.id.background).setBackgroundColor(mContext.obtainColor(R.color.rank_pink))
                }
            }

            // Loads the user's photo into headPortrait through Glide.
            Glide.with(mContext).load(item?.user?.photo).into(helper!!.getView<ImageView>(R.id.headPortrait))
            helper.getView<TextView>(R.id.name).text = item!!.user.nickname
            // Scores stay hidden until the list holds 100 entries
            if (mData.size < 100) {
                helper.getView<TextView>(R.id.score).setText("???")
            } else {
                helper.getView<TextView>(R.id.score).setText(item.score.toString())
            }
            // Positions 0 to 2 show a medal image, and every other position shows its one-based
            // rank as text, so position 3 shows "4". Each branch sets both visibilities because a
            // recycled row may still carry the other state.
            when (helper.adapterPosition) {
                0 -> {
                    helper.getView<ImageView>(R.id.rankImage).setImageResource(R.mipmap.rank_1st)
                    helper.getView<ImageView>(R.id.rankImage).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.rankText).visibility = View.GONE
                }
                1 -> {
                    helper.getView<ImageView>(R.id.rankImage).setImageResource(R.mipmap.rank_2st)
                    helper.getView<ImageView>(R.id.rankImage).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.rankText).visibility = View.GONE

                }
                2 -> {
                    helper.getView<ImageView>(R.id.rankImage).setImageResource(R.mipmap.rank_3st)
                    helper.getView<ImageView>(R.id.rankImage).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.rankText).visibility = View.GONE

                }
                else -> {
                    helper.getView<ImageView>(R.id.rankImage).visibility = View.GONE
                    helper.getView<TextView>(R.id.rankText).visibility = View.VISIBLE
                    helper.getView<TextView>(R.id.rankText).text = (helper.adapterPosition + 1).toString()
                }
            }
        }
    }

    /**
     * Each option stores its level, goes back to the first page and dismisses the popup, and the
     * dismiss listener then reloads the data. Only the option matching the current trackTag is
     * highlighted, so no option is highlighted when trackTag is 0.
     */
    fun handleTrack(view: View) {
        (view.findViewById(R.id.textOne) as TextView).run {
            this.setOnClickListener {
                trackTag = 1
                skip = 0
                mTrackPopWindow.dissmiss()
            }
        }
        (view.findViewById(R.id.textTwo) as TextView).run {
            this.setOnClickListener {
                trackTag = 2
                skip = 0
                mTrackPopWindow.dissmiss()
            }
        }
        (view.findViewById(R.id.textThr) as TextView).run {
            this.setOnClickListener {
                trackTag = 3
                skip = 0
                mTrackPopWindow.dissmiss()
            }
        }
        (view.findViewById(R.id.textFou) as TextView).run {
            this.setOnClickListener {
                trackTag = 4
                skip = 0
                mTrackPopWindow.dissmiss()
            }
        }
        (view.findViewById(R.id.textFiv) as TextView).run {
            this.setOnClickListener {
                trackTag = 5
                skip = 0
                mTrackPopWindow.dissmiss()
            }
        }
        // The view is freshly inflated each time, so options that are not selected keep their
        // layout colour and need no reset.
        when (trackTag) {
            1 -> (view.findViewById(R.id.textOne) as TextView).run {
                this.setTextColor(obtainColor(R.color.main_color))
            }
            2 -> (view.findViewById(R.id.textTwo) as TextView).run {
                this.setTextColor(obtainColor(R.color.main_color))
            }
            3 -> (view.findViewById(R.id.textThr) as TextView).run {
                this.setTextColor(obtainColor(R.color.main_color))
            }
            4 -> (view.findViewById(R.id.textFou) as TextView).run {
                this.setTextColor(obtainColor(R.color.main_color))
            }
            5 -> (view.findViewById(R.id.textFiv) as TextView).run {
                this.setTextColor(obtainColor(R.color.main_color))
            }
        }
    }
}
