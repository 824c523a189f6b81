package com.dorlanix.tm.bean

/**
 * A game prize: rank in the round, track level, amount, and createdDate in epoch ms.
 */
data class EarningsBean(val rank: Int, val level: Int, val money: String, val createdDate: String)
