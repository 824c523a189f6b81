/*
 * Lists the user's bank cards ten at a time: pull-to-refresh reloads from the start, and scrolling
 * to the end fetches the next ten. Both requests post the stored session plus a skip/take window,
 * and the shared skip counter holds the offset of the next window. Refresh and load-more each wait
 * one second before requesting, and each disables the other gesture until its reply arrives.
 * Tapping a card either returns it to the caller or opens its detail screen, depending on how the
 * screen was started.
 */
package com.dorlanix.tm.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Constant
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.BankCardBean
import com.dorlanix.tm.bean.BankCardListBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.EmptyListView

import org.json.JSONObject

class BankCardActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Delegated to Preference under the key "session" with an empty default, and sent as the
     * session field of every list request.
     */
    var session by Preference("session", "")
    /**
     * Offset of the next window to fetch: 0 before the first load, 10 after it, and 20 after one
     * more page.
     */
    var skip = 0
    var list = ArrayList<BankCardBean>()

    var adapter = WalletDetailAdapter(R.layout.item_bank_card, list)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_card)
        initView()
        getCardList()
    }

    /**
     * Reloads the first page whenever the user comes back from another screen, such as the
     * add-card or detail screen, dropping any later pages already loaded.
     */
    override fun onRestart() {
        super.onRestart()
        Log.e("TAG", "restart")
        getCardList()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@BankCardActivity.finish()
            }
        })
        findViewById<TextView>(R.id.addBankCard).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        this@BankCardActivity.goAddBankCard()
                    }
                })
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        adapter.setEmptyView(EmptyListView.getEmptyView(this, "还没有添加银行卡哦", R.mipmap.bank_card_empty))
        adapter.setLoadMoreView(CustomLoadMoreView())
        adapter.setOnLoadMoreListener(this, findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View, position: Int) {
                // This checks the Intent that started the activity, because the local intent in
                // each branch only shadows it inside that branch. With the choose flag, the picked
                // card goes back as the "cardBean" extra with RESULT_OK; otherwise its id opens
                // BankCardDetailActivity.
                if (intent.getStringExtra("flag") == Constant.CHOOSE_CARD_FLAG) {
                    val intent = Intent()
                    intent.putExtra("cardBean", list.get(position))
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else {
                    val intent = Intent(this@BankCardActivity, BankCardDetailActivity::class.java)
                    intent.putExtra("id", this@BankCardActivity.list.get(position).id)
                    startActivity(intent)
                }
            }
        }
    }


    private fun getCardList() {
        // The body sent is {"session": ..., "opts": {"skip": 0, "take": 10}}, and a successful
        // reply replaces the whole list.
        skip = 0
        val jsonObject = JSONObject()
        val optsObject = JSONObject()
        optsObject.put("skip", skip)
        optsObject.put("take", 10)
        jsonObject.put("session", session)
        jsonObject.put("opts", optsObject)
        OkGo.post<String>(Api.findBankingCardList())
                .upJson(jsonObject)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        var bean = Gson().fromJson<BankCardListBean>(response, BankCardListBean::class.java)
                        list.clear()
                        list.addAll(bean.list)
                        // Moves skip from 0 to 10, so the next load-more asks for rows 10 to 19.
                        skip += 10
                        adapter.notifyDataSetChanged()
                        // Turns load-more back on after onRefresh switched it off. The failure
                        // path does the same and stops the spinner, leaving the current rows
                        // shown.
                        adapter.setEnableLoadMore(true)
                        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                    }

                    override fun onFail(info: String) {
                        centerToast(this@BankCardActivity, info)
                        adapter.setEnableLoadMore(true)
                        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                    }
                })
    }

    private fun getCardListMore() {
        val jsonObject = JSONObject()
        val optsObject = JSONObject()
        optsObject.put("skip", skip)
        optsObject.put("take", 10)
        jsonObject.put("session", session)
        jsonObject.put("opts", optsObject)
        OkGo.post<String>(Api.findBankingCardList())
                .upJson(jsonObject)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        var bean = Gson().fromJson<BankCardListBean>(response, BankCardListBean::class.java)
                        // An empty page means there are no more cards, so the footer is put in its
                        // end state and skip is left unchanged.
                        if (bean.list.isEmpty()) {
                            adapter.loadMoreEnd()
                            this@BankCardActivity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = true
                            return
                        } else {
                            list.addAll(bean.list)
                            adapter.notifyDataSetChanged()
                            adapter.loadMoreComplete()
                            this@BankCardActivity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = true
                            // Skip advances by the page size rather than by bean.list.size, so a
                            // short page of 3 still moves it by 10.
                            skip += 10
                        }
                    }

                    override fun onFail(info: String) {
                        centerToast(this@BankCardActivity, info)
                        this@BankCardActivity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = true
                        // Skip is unchanged here, so a retry requests the same window.
                        adapter.loadMoreFail()
                    }
                })
    }

    /**
     * Load-more is disabled first so the two requests do not overlap, and the reload is posted one
     * second later on a Handler bound to the main thread's Looper.
     */
    override fun onRefresh() {
        adapter.setEnableLoadMore(false)
        val task = object : Runnable {
            override fun run() {
                this@BankCardActivity.getCardList()
            }
        }
        Handler().postDelayed(task, 1000)
    }

    /**
     * Pull-to-refresh stays disabled until getCardListMore's reply re-enables it, which happens on
     * every outcome.
     */
    override fun onLoadMoreRequested() {
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isEnabled = false
        val task = object : Runnable {
            override fun run() {
                this@BankCardActivity.getCardListMore()
            }
        }
        Handler().postDelayed(task, 1000)
    }

    private fun goAddBankCard() {
        startActivity(Intent(this, BankCardAddActivity::class.java))
    }

    /**
     * Binds each BankCardBean's card type and card number to the row's two text views.
     */
    class WalletDetailAdapter(layoutResId: Int, data: MutableList<BankCardBean>) :
            BaseQuickAdapter<BankCardBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: BankCardBean) {
            helper.setText(R.id.cardType, item.cardType)
            helper.setText(R.id.cardNo, item.cardNumber)
        }
    }

}
