/*
 * Immutable data class holding a subset of Lottery's fields, leaving out type, score, bonus and
 * user.
 */
package com.dorlanix.tm.bean

data class LotteryBean(val id: Int,
                       val level: Int,
                       val status: Int,
                       val createdDate: String,
                       val orderId: Int,
                       val userId: Int)
