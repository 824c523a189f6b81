/*
 * Immutable data class that keeps money as a String rather than a number.
 */
package com.dorlanix.tm.bean

data class MoneyRecordBean(val id:Int,val status:Int,val money:String,val createdDate:String,val userId:Int)
