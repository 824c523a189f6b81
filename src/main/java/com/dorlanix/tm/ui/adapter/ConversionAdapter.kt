/*
 * Binds each ConversionBean to a row, setting its name and price texts and loading its image
 * through Glide with rounded options.
 */
package com.dorlanix.tm.ui.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorlanix.tm.R
import com.dorlanix.tm.api.GlideOptions
import com.dorlanix.tm.bean.ConversionBean

class ConversionAdapter(layoutResId: Int, data: MutableList<ConversionBean>) :
        BaseQuickAdapter<ConversionBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: ConversionBean) {
        helper.setText(R.id.title,item.name)
        helper.setText(R.id.price,""+item.price)
        // A price of 25 shows as "（￥25）".
        helper.setText(R.id.priceMeter,"（￥"+item.price+"）")
        // url holds a resource id as text; toInt throws if it is not numeric.
        Glide.with(mContext).load(item.url.toInt())
                .apply(GlideOptions.ObtainRoundOptions(3)).into(helper.getView<ImageView>(R.id.image))
    }
}
