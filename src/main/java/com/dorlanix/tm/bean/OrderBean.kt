/*
 * Describes one order: status and payment codes, dates and money kept as strings, and the product,
 * chosen property, delivery address and upgrade product. Only guessAppleBet may be null; every
 * other reference is non-null.
 */
package com.dorlanix.tm.bean

data class OrderBean(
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
        val upgradeproduct: Product,
        val guessAppleBetId: Int,
        val guessAppleBet: GuessAppleBet?
)
