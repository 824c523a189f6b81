/*
 * Pairs an id and name with a selection flag that starts false.
 */
package com.dorlanix.tm.bean

data class AddressBean(
    var id:String,
    var name:String,
    var isselector:Boolean=false
)
