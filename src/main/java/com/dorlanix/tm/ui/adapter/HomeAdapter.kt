/*
 * Binds a Product to a row with its name, price, rounded thumbnail and a row of tag chips built in
 * code, one TextView per tag.
 */
package com.dorlanix.tm.ui.adapter

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorlanix.tm.R
import com.dorlanix.tm.api.GlideOptions
import com.dorlanix.tm.bean.Product
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.obtainColor

class HomeAdapter(layoutResId: Int, data: MutableList<Product>) :
        BaseQuickAdapter<Product, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: Product) {
        Log.e("Tag", item.toString())
        helper.setText(R.id.title,item.name)
        helper.setText(R.id.price,""+item.price)
        helper.setText(R.id.priceMeter,"（￥"+item.price+"）")
        Glide.with(mContext).load(item.thumb).apply(GlideOptions.ObtainRoundOptions(3))
                .into(helper.getView<ImageView>(R.id.image))

        // Rows are recycled, so the chips from the previous product must be removed before adding
        // this one's.
        helper.getView<LinearLayout>(R.id.tagsLl).removeAllViews()
        // With null or empty tags no chips are added and tagsLl's visibility is left as it was; it
        // is set visible only once a chip exists.
        if (item.tags != null) {
            for (tag in item.tags){
                val textView = TextView(mContext)
                // Size 11f is in sp, the TextView default unit.
                textView.setTextSize(11f)
                textView.setBackgroundResource(R.drawable.tags_bg)
                textView.setTextColor(obtainColor(mContext, R.color.white))
                textView.setGravity(Gravity.CENTER)
                textView.setText(tag.title)
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Each chip gets 5dp margins on both sides, converted to pixels for this context,
                // giving 10dp between neighbours.
                layoutParams.rightMargin = dp2px(mContext, 5f)
                layoutParams.leftMargin = dp2px(mContext, 5f)
                textView.setLayoutParams(layoutParams)
                helper.getView<LinearLayout>(R.id.tagsLl).addView(textView)
                helper.getView<LinearLayout>(R.id.tagsLl).visibility = View.VISIBLE
            }
        }
    }
}
