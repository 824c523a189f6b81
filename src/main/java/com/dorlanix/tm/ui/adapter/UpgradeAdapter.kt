/*
 * Binds each upgrade row, which shows two products side by side: the UpgradeBean itself fills the
 * first half, and its nested product fills the second half through the same layout with
 * "2"-suffixed view ids. For each half, convert sets the name and price text, loads the thumbnail
 * with 3-radius rounded corners through Glide, and rebuilds that half's tag strip. The tag strip
 * is one TextView per tag, created in code on every bind.
 */
package com.dorlanix.tm.ui.adapter

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorlanix.tm.R
import com.dorlanix.tm.api.GlideOptions
import com.dorlanix.tm.bean.UpgradeBean
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.obtainColor

class UpgradeAdapter(layoutResId: Int, data: MutableList<UpgradeBean>) : BaseQuickAdapter<UpgradeBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(helper: BaseViewHolder, item: UpgradeBean) {
        Log.e("Tag",item.toString())
        helper.setText(R.id.title, item.name)
        helper.setText(R.id.price, "${item.price}")
        // Both price views read the same price field; for a price of 99 this one shows "（￥99）"
        // with full-width brackets.
        helper.setText(R.id.originalPrice, "（￥${item.price}）")
        Glide.with(mContext).load(item.thumb).apply(GlideOptions.ObtainRoundOptions(3)).into(helper.getView(R.id.image))
        // Row views are recycled, so the previous item's tag views are cleared first; without
        // this, tags from earlier binds would pile up in the strip.
        helper.getView<LinearLayout>(R.id.tagsLl).removeAllViews()
        // A null tag list skips the loop, leaving the strip empty and its visibility as it was.
        item.tags?.forEach {
            val textView = TextView(mContext)
            textView.textSize = 11f
            textView.setBackgroundResource(R.drawable.tags_bg)
            textView.setTextColor(mContext.obtainColor(R.color.white))
            textView.gravity = Gravity.CENTER
            textView.text = it.title
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // A 5dp margin on each side puts 10dp between neighbouring tags.
            layoutParams.rightMargin = mContext.dp2px(5f)
            layoutParams.leftMargin = mContext.dp2px(5f)
            textView.layoutParams = layoutParams
            helper.getView<LinearLayout>(R.id.tagsLl).addView(textView)
            // This sits inside the loop, so the strip is made visible only when there is at least
            // one tag.
            helper.getView<LinearLayout>(R.id.tagsLl).visibility = View.VISIBLE
        }
        Log.e("TAG","${helper.adapterPosition}")
        // The second half reads item.product directly, so product is dereferenced without a null
        // check.
        helper.setText(R.id.title2, item.product.name)
        helper.setText(R.id.price2, "${item.product.price}")
        helper.setText(R.id.originalPrice2, "（￥${item.product.price}）")
        Glide.with(mContext).load(item.product.thumb).apply(GlideOptions.ObtainRoundOptions(3)).into(helper.getView(R.id.image2))
        helper.getView<LinearLayout>(R.id.tagsLl2).removeAllViews()
        item.product.tags?.forEach {
            val textView = TextView(mContext)
            textView.textSize = 11f
            textView.setBackgroundResource(R.drawable.tags_bg)
            textView.setTextColor(mContext.obtainColor(R.color.white))
            textView.gravity = Gravity.CENTER
            textView.text = it.title
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.rightMargin = mContext.dp2px(5f)
            layoutParams.leftMargin = mContext.dp2px(5f)
            textView.layoutParams = layoutParams
            helper.getView<LinearLayout>(R.id.tagsLl2).addView(textView)
            helper.getView<LinearLayout>(R.id.tagsLl2).visibility = View.VISIBLE
        }
    }
}
