/*
 * Plain value holder for a user's profile and linked ids; photo may be null.
 */
package com.dorlanix.tm.bean

data class ToUser(
    val id: Int,
    val username: String,
    val photo: String?,
    val nickname: String,
    val gender: Int,
    val defaultAddressId: Int,
    val adminId: Int,
    val cityAdminId: Int
)
