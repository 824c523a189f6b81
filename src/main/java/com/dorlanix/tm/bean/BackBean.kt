/*
 * Immutable record for a user's order and product, with photo URLs, a bank card, integer amount,
 * and integer status and delete flags.
 */
package com.dorlanix.tm.bean

data class BackBean(
    val id: String ,
    val status: Int ,
    val isDelete: Int ,
    val createdDate: String ,
    val money: Int ,
    val content: String ,
    val orderId: Int ,
    val userId: Int ,
    val bankingCardId: Int ,
    val user: UserBean ,
    val order: OrderBean ,
    val product: Product ,
    val photos: List<String> ,
    val bankingCard: BankCardBean
)
