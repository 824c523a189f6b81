/*
 * Pairs an order with a product held apart from the order's own product field.
 */
package com.dorlanix.tm.bean

data class OrderDetailBean(val order: OrderBean, val product: Product)
