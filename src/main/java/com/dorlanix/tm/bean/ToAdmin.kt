/*
 * Plain value holder for an admin's name, region, role ids and isDelete value.
 */
package com.dorlanix.tm.bean

data class ToAdmin(
    val id: Int,
    val username: String,
    val province: String,
    val city: String,
    val roles: List<Int>,
    val isDelete: Int
)
