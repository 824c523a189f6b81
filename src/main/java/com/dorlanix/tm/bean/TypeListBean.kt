/*
 * Pairs a TypeBean list with an integer count, set separately from its size.
 */
package com.dorlanix.tm.bean

data class TypeListBean(
    val list: List<TypeBean>,
    val count: Int
)
