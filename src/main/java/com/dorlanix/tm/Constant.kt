package com.dorlanix.tm

object Constant {
    // "flag" extras: a screen opened to choose an address or a card, and where an order comes from
    const val CHOOSE_SITE_FLAG = "choose_site"
    const val CHOOSE_CARD_FLAG = "choose_card"
    const val ORDER_OF_PRODUCT = "order_of_product"
    const val ORDER_OF_CART = "order_of_cart"
    // Fragment argument key of the order tab
    const val ORDER_FLAG = "order_flag"
    // "type" extra of PaySuccessActivity; 0 is its default, so none of these is 0
    const val PAY_WAY_WECHAT = 1
    const val PAY_WAY_ALIPAY = 2
    const val PAY_WAY_WALLET = 3
    // Request codes of the ID card photo picks
    const val IDCARD_FRONT = 101
    const val IDCARD_BACK = 102
}
