/*
 * Pairs an UpgradeBean list with an integer count, set independently of list size.
 */
package com.dorlanix.tm.bean

data class UpgradeList(
    val list: List<UpgradeBean>,
    val count: Int
)
