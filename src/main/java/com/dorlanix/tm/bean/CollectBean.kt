/*
 * Links a user to a collected product, carrying both ids and the Product itself.
 */
package com.dorlanix.tm.bean

data class CollectBean(
    val id: Int,
    val userId: Int,
    val productId: Int,
    val product: Product
)
