/*
 * Groups Lottery entries with an id, finish time, level and type.
 */
package com.dorlanix.tm.bean

data class RankList(
    val id: Int,
    val finishTime: String,
    val level: Int,
    val type: Int,
    val lotterys: List<Lottery>
)
