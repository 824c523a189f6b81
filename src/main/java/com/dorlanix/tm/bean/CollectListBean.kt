/*
 * Holds a list of CollectBean entries together with a separate count value.
 */
package com.dorlanix.tm.bean

data class CollectListBean(
    val list: List<CollectBean>,
    val count: Int
)
