/*
 * Holds a mutable list of CouponBean entries plus a count, both reassignable.
 */
package com.dorlanix.tm.bean

data class CouponList(
    var list: MutableList<CouponBean>,
    var count: Int
)
