/*
 * Gives every recommendation row the same fixed title and price text; the String item is ignored,
 * so rows differ only by position.
 */
package com.dorlanix.tm.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorlanix.tm.R

class RecAdapter(layoutResId: Int, data: List<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: String?) {
        helper.setText(R.id.title,"小龙虾")
        helper.setText(R.id.price,"$199")
    }
}
