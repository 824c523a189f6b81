/*
 * Holds one order's details as read-only fields, nesting its product, product property, address
 * and lotteries; equality, hashing and copying come from the data class.
 */
package com.dorlanix.tm.bean

/**
 * Dates and money are stored as strings, so callers must parse them before comparing or
 * calculating.
 */
data class OrdinaryOrderDetailBean(
    val id: Int,
    val status: Int,
    val upgrade: Int,
    val payType: Int,
    val createdDate: String,
    val payedDate: String,
    val note: String,
    val money: String,
    val isDelete: Int,
    val count: Int,
    val userId: Int,
    val product: Product,
    val productProperty: ProductProperty,
    val address: SiteBean,
    val orderCollectionId: String,
    val shipFormId: Int,
    val upgradeproductId: Any,
    val guessAppleBetId: Any,
    val shipForm: Any,
    val score: Any,
    val lotterys: List<Lottery>,
    val guessAppleBet: Any
)
