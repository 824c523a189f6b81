/*
 * Adapts a ChatBean to multi-type lists, reading the item type live from the bean's type field.
 */
package com.dorlanix.tm.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

class ChatItem(var data: ChatBean) : MultiItemEntity{
    companion object {
        val HE = 1
        val ME = 2
    }
    override val itemType: Int
        get() = data.type

}
