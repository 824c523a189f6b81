/*
 * Immutable value type holding three strings per logistics entry; as a data class, it compares by
 * field values.
 */
package com.dorlanix.tm.bean

data class LogisticsBean(
    val datetime: String,//物流的日期
    val remark: String,//物流状态
    val zone: String,
)
