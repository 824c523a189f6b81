/*
 * Holds the like requests of one list answer in its list field.
 */
package com.dorlanix.tm.bean

data class DianZanList(val list: List<DianZanBean>)
