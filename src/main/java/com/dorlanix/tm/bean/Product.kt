package com.dorlanix.tm.bean

/**
 * A product as the lists send it: the same object as the detail, read for id, name, price, thumb,
 * type (1 = upgradeable) and tags.
 */
typealias Product = ProductDetail
