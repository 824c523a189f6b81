/*
 * Holds a mutable list of orders plus a count stored separately from its size.
 */
package com.dorlanix.tm.bean

data class OrderBeanList(val list: MutableList<OrderBean>, val count: Int)
