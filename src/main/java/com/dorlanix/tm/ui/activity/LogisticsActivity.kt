/*
 * Shows the tracking entries for one shipment. onCreate reads shipFormId from the intent (0 if
 * absent) and posts it with the stored session to the ship-info endpoint, then wires up the list.
 * A successful reply with a non-null list fills in the waybill number and company, replaces the
 * contents of beans and notifies the adapter. Each row shows one entry's remark.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.LogisticsBean
import com.dorlanix.tm.bean.LogisticsListBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.EmptyListView
import kotlinx.android.synthetic.main.activity_logistics.*
import org.json.JSONObject

class LogisticsActivity : AppCompatActivity() {

    var shipFormId: Int = 0
    var session: String by Preference("session", "")

    /**
     * The same instance is handed to the adapter below; it is refilled in place and never
     * reassigned.
     */
    var beans: MutableList<LogisticsBean> = mutableListOf()
    var adapter = LogisticsAdapter(R.layout.item_logistics, beans)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logistics)
        initData()
        initView()
    }

    private fun initData() {
        shipFormId = intent.getIntExtra("shipFormId", 0)

        var json = JSONObject()
        json.put("session", session)
        json.put("shipFormId", shipFormId)
        json.put("isTest", false)
        OkGo.post<String>(Api.findShipInfo())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        val bean: LogisticsListBean = Gson().fromJson(response, LogisticsListBean::class.java)
                        // A null list leaves the header texts and rows unchanged, so the empty
                        // view stays.
                        if (bean.list != null) {
                            textOrderId.text = "运单号: ${bean.shipNumber}"
                            textExpressName.setText(bean.company)

                            beans.clear()
                            beans.addAll(bean.list)
                            adapter.notifyDataSetChanged()
                        }
                    }

                    // On failure only the message is shown; the list keeps what it had.
                    override fun onFail(info: String) {
                        this@LogisticsActivity.centerToast(info)
                    }
                })
    }

    private fun initView() {
        back.setOnClickListener { finish() }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Shown while beans is empty, including before any reply has filled it.
        adapter.emptyView = EmptyListView.getEmptyView(this, "暂无物流消息", R.mipmap.dizhi_empty)
        recyclerView.adapter = adapter
    }

    class LogisticsAdapter(layoutResId: Int, data: MutableList<LogisticsBean>) : BaseQuickAdapter<LogisticsBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: LogisticsBean) {
            helper.setText(R.id.text, item.remark)
        }
    }
}
