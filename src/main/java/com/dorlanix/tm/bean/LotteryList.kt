/*
 * Wraps a LotteryBean list with an Int count that is never checked against the list's size.
 */
package com.dorlanix.tm.bean

data class LotteryList(val list: List<LotteryBean>, val count: Int)
