package com.dorlanix.tm.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorlanix.tm.R
import com.dorlanix.tm.bean.ChatItem
import com.dorlanix.tm.util.TimeUtils

/**
 * Two row types: ChatItem.ME uses chat_me_item and ChatItem.HE uses chat_he_item.
 */
class ChatAdapter(data: MutableList<ChatItem>) : BaseMultiItemQuickAdapter<ChatItem, BaseViewHolder>(data) {

    init {
        addItemType(ChatItem.ME, R.layout.chat_me_item)
        addItemType(ChatItem.HE, R.layout.chat_he_item)
    }

    /**
     * createDate in ms of the message before the bound one in the list, or 0 for the first
     * message, whose time is then shown.
     */
    var time: Long = 0

    override fun convert(helper: BaseViewHolder, item: ChatItem) {
        when (item.itemType) {
            ChatItem.ME -> {
                helper.getView<TextView>(R.id.content).text = item.data.content
                // Only ME rows load an avatar. HE rows keep the head view as the layout sets it.
                if (item.data.fromUser?.photo != null)
                    Glide.with(mContext).load(item.data.fromUser?.photo).into(helper.getView<ImageView>(R.id.head))
            }
            ChatItem.HE -> {
                helper.getView<TextView>(R.id.content).text = item.data.content
            }
        }

        // Hide the timestamp when this message is within a minute of the one before it in the list
        val position = helper.layoutPosition - headerLayoutCount
        time = if (position > 0) data[position - 1].data.createDate.toLong() else 0
        if (item.data.createDate.toLong() - time <= 60000 && time - item.data.createDate.toLong() <= 60000) {
            helper.getView<TextView>(R.id.time).visibility = View.GONE
        } else {
            helper.getView<TextView>(R.id.time).text = TimeUtils().stampToDate(item.data.createDate.toLong())
            helper.getView<TextView>(R.id.time).visibility = View.VISIBLE
        }
    }
}
