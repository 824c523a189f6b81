package com.dorlanix.tm.bean

/**
 * oddeven is typed Any, so check its type; guessAppleRecord may be null.
 */
data class GuessAppleBet(
    val id: Int,//记录id
    val bigsmall: Int,//大小
    val oddeven: Any,//单双
    val digit: Int,//尾数
    val status: Int,//状态
    val createTime: String,//创建时间
    val orderId: Int,//订单id
    val guessAppleRecordId: Int,//开奖记录id
    val guessAppleRecord: GuessAppleRecord?,
)
