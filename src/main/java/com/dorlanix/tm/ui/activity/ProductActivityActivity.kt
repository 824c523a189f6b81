/*
 * Shows a screen of product activities as a vertical RecyclerView list, with a back button that
 * closes it. The adapter is built from a list that starts empty, so the screen shows the
 * empty-state view with its message and image.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.widget.EmptyListView

import kotlinx.android.synthetic.main.activity_product_activity.*

class ProductActivityActivity:AppCompatActivity(){
    // Starts empty and is never refilled here, so the adapter has no rows to bind.
    var beans:List<String> = listOf()
    var adapter = ProductActivityAdapter(R.layout.item_product_activity,beans)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_activity)
        initView()
    }

    private fun initView(){
        back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }

        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The empty view is attached before the adapter is set on the RecyclerView, and it appears
        // whenever the data list has no items.
        adapter.setEmptyView(EmptyListView.getEmptyView(this, "暂时没有活动哦", R.mipmap.product_activity_empty))
        recyclerView.adapter = adapter
    }

    class ProductActivityAdapter(layoutResId:Int,data:List<String>):BaseQuickAdapter<String,BaseViewHolder>(layoutResId,data){
        override fun convert(helper: BaseViewHolder, item: String) {

        }

    }

}
