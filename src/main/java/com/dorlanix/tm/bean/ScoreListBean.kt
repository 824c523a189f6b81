/*
 * Holds the product reviews of one list answer in its list field.
 */
package com.dorlanix.tm.bean

data class ScoreListBean(val list: List<ScoreBean>)
