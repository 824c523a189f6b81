package com.dorlanix.tm.bean

/**
 * Only photo may be null; all other fields are required non-null.
 */
data class FromUser(
    val id: Int,//id
    val username: String,//用户名
    val photo: String?,//头像
    val nickname: String,//昵称
    val gender: Int, //性别
    val defaultAddressId: Int, //默认地址id
    val adminId: Int,//管理员id
    val cityAdminId:Int,
)
