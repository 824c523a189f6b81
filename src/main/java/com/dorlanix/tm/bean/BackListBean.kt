/*
 * Holds the buy-back requests of one list answer in its list field.
 */
package com.dorlanix.tm.bean

data class BackListBean(val list: List<BackBean>)
