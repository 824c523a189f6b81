/*
 * Every property is read-only except expect; bigsmall, oddeven and guessAppleRecord are nullable,
 * and guessAppleRecordId is typed Any.
 */
package com.dorlanix.tm.bean

data class AppleBean(
    val id: Int,
    val bigsmall: String?,
    val oddeven: String?,
    val digit: Int,
    val status: Int,
    val createTime: String,
    val orderId: Int,
    val guessAppleRecordId: Any,
    val order: OrderBean,
    var expect: String,
    val guessAppleRecord: GuessAppleRecord?
)
