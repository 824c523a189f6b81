/*
 * Immutable data class pairing a LogisticsBean list with identifying strings, ids and a Long
 * lastTime.
 */
package com.dorlanix.tm.bean

data class LogisticsListBean(
        val shipNumber: String,
        val company: String,
        val status: String,
        val list: List<LogisticsBean>,
        val shipFormId: Int,
        val lastTime: Long,
        val id: Int
)
