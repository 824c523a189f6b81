/*
 * Shows a list screen with a back button and a RecyclerView. Its adapter is built from beans,
 * which is empty, so the empty view with its message and image is what appears.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.widget.EmptyListView
import kotlinx.android.synthetic.main.activity_track_msg.*

class TrackMsgActivity : AppCompatActivity() {
    var beans:List<String> = emptyList()
    // Built at field initialisation from beans as it is then, the empty list; assigning beans
    // later does not change the adapter's data.
    var adapter=TrackMsgAdapter(R.layout.item_product_activity,beans)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_msg)
        initView()

    }

    private fun initView() {
        back.setOnClickListener { finish() }
        recyclerView.layoutManager=LinearLayoutManager(this)
        // The empty view is attached to the adapter before the adapter is set on the RecyclerView.
        adapter.setEmptyView(EmptyListView.getEmptyView(this,"暂时没有赛场通知哦",R.mipmap.track_emtpy))
        recyclerView.adapter=adapter
    }

    class TrackMsgAdapter(layoutResId: Int, data: List<String>) : BaseQuickAdapter<String,BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: String) {
        }
    }
}
