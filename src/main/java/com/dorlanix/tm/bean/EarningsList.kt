/*
 * Holds the game prizes of one list answer in its list field.
 */
package com.dorlanix.tm.bean

data class EarningsList(val list: List<EarningsBean>)
