/*
 * Groups a mutable name and price with a url that is held as an Int.
 */
package com.dorlanix.tm.bean

data class ConversionBean(
    var url: Int,
    var price: Int,
    var name: String
)
