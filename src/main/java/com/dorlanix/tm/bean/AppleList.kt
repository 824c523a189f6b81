/*
 * Groups a list of AppleBean entries with a count and an expect string.
 */
package com.dorlanix.tm.bean

data class AppleList(
    val list: List<AppleBean>,
    val count: Int,
    val expect: String
)
