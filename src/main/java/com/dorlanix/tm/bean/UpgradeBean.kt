/*
 * Holds one upgrade record as read-only properties, with nested Tag and Product objects, where
 * price is a Double but costPrice an Int; as a data class it gets equality and copy over all
 * fields.
 */
package com.dorlanix.tm.bean

data class UpgradeBean(
    val id: Int,
    val name: String,
    val type: Int,
    val price: Double,
    val explain: String,
    val thumb: String,
    val slides: List<String>,
    val createdDate: String,
    val adminId: Int,
    val details: String,
    val isValid: Int,
    val level: Int,
    val province: String,
    val city: String,
    val sort: Int,
    val sales: Int,
    val storage: Int,
    val costPrice: Int,
    val productId: Int,
    val tags: List<Tag>,
    val product: Product
)
