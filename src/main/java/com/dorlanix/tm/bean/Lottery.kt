/*
 * Immutable data class of Int codes, a date string and a nested UserBean; useDate and starOfferId
 * are typed Any, so they accept any non-null value.
 */
package com.dorlanix.tm.bean

data class Lottery(
        val id: Int,
        val level: Int,
        val status: Int,
        val type: Int,
        val createdDate: String,
        val useDate: Any,
        val score: Int,
        val bonus: Int,
        val orderId: Int,
        val userId: Int,
        val starOfferId: Any,
        val gameId: Int,
        val user: UserBean
)
