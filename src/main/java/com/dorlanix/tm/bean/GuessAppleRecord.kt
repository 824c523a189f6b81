package com.dorlanix.tm.bean

/**
 * expect and opencode are strings, so parse them before any numeric use.
 */
data class GuessAppleRecord(
    val id: Int,//记录id
    val expect: String,//何期
    val opencode: String,//开奖数字
)
