/*
 * Holds a list of ChatBean messages as a single wrapper object.
 */
package com.dorlanix.tm.bean

data class ChatList(
    val list: List<ChatBean>
)
