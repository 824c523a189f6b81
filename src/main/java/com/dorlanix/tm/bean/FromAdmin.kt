package com.dorlanix.tm.bean

/**
 * Data class equality includes roles, so two admins differ if role order differs.
 */
data class FromAdmin(
    val id: Int,//记录id
    val username: String,//名称
    val province: String,//省份
    val city: String,//城市
    val roles: List<Int>,//角色
    val isDelete: Int,//是否删除
)
