/*
 * Holds one notice: an id with its title and content text.
 */
package com.dorlanix.tm.bean

data class NoticeBean(val id: Int, val title: String, val content: String)
