package com.dorlanix.tm.bean

/**
 * One buy-back request; product is the upgrade product, read when buyBack.order.upgrade == 1.
 */
data class BackDetailBean(val buyBack: BackBean, val product: Product)
