/*
 * Wraps a mutable list of notices, one NoticeBean per entry.
 */
package com.dorlanix.tm.bean

data class NoticeList(
        val list: MutableList<NoticeBean>
)
