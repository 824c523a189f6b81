package com.dorlanix.tm.bean

/**
 * The id fields sit beside their nested objects, and nothing here keeps them matching.
 */
data class BuyBack(
    val id: String ,
    val status: Int ,
    val isDelete: Int ,
    val createdDate: String ,
    val money: Int ,
    val content: String ,
    val orderId: Int ,
    val userId: Int ,
    val bankingCardId: Int ,
    val user: User ,
    val order: OrderBean ,
    val bankingCard: BankCardBean
)
