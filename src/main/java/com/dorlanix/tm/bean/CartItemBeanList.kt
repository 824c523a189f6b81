/*
 * Groups cart items with a count held apart from the list.
 */
package com.dorlanix.tm.bean

data class CartItemBeanList(
    val list: List<CartItemBean> ,
    val count: Int
)
