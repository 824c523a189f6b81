/*
 * Mutable holder for bank card details; every property defaults to an empty string, so it can be
 * created without arguments.
 */
package com.dorlanix.tm.bean

data class AddBankCardBean(
    var cardNumber:String="",
    var cardType:String="",
    var realname:String="",
    var idcard:String="",
    var province:String="",
    var city:String="",
    var subbrance:String="",
    var phone:String="",
    var code:String=""
)
