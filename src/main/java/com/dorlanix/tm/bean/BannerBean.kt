package com.dorlanix.tm.bean

/**
 * A home slide; a tap opens the product productId.
 */
data class BannerBean(val image: String, val productId: Int)
