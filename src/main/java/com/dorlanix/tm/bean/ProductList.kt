/*
 * Pairs a list of Product entries with an integer count.
 */
package com.dorlanix.tm.bean

data class ProductList(
    val list: List<Product>,
    val count: Int
)
