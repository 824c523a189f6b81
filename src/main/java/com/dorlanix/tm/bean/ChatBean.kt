/*
 * Holds one chat message between users or admins, with optional sender and recipient objects; its
 * mutable type becomes ChatItem's item type.
 */
package com.dorlanix.tm.bean

data class ChatBean(
    val id: Int,
    val fromUserId: Int,
    val toUserId: Any,
    val toAdminId: Int,
    val fromAdminId: Any,
    val content: String,
    val createDate: String,
    var type: Int,
    val fromUser: FromUser?,
    val toUser: ToUser?,
    val toAdmin: ToAdmin?,
    val fromAdmin: FromAdmin?
)
