/*
 * Fills every coupon row with the same fixed title, amount and validity texts; the String item is
 * not read, so only the list's length matters.
 */
package com.dorlanix.tm.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorlanix.tm.R

class CouponAdapter(layoutResId: Int, data: List<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: String?) {
        helper.setText(R.id.title,"每满399可用")
        helper.setText(R.id.price,"$25")
        helper.setText(R.id.time,"有效期：2018.6.18 - 2018.7.1")
    }
}
