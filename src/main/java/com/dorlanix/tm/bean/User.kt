package com.dorlanix.tm.bean

/**
 * Every field is non-nullable, and gender and defaultAddressId carry no range check here.
 */
data class User(
    val id: Int,
    val username: String,
    val photo: String,
    val nickname: String,
    val gender: Int,
    val defaultAddressId: Int
)
