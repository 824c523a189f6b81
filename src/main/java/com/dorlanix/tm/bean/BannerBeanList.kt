/*
 * Holds banner items plus a count stored independently of the list.
 */
package com.dorlanix.tm.bean

data class BannerBeanList(
    val list: List<BannerBean >,
    val count: Int
)
