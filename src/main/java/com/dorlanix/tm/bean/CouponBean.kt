/*
 * Describes one coupon of a user, with its number, secret and money amount.
 */
package com.dorlanix.tm.bean

data class CouponBean(
    val id: Int,
    val userId: Int,
    val number: String,
    val secret: String,
    val money: Int
)
