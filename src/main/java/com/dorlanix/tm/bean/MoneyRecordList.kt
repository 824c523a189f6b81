/*
 * Wraps MoneyRecordBean items with a count that the class never compares to the list size.
 */
package com.dorlanix.tm.bean

data class MoneyRecordList(val list:List<MoneyRecordBean>,val count:Int)
