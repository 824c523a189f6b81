/*
 * Holds the bound bank cards of one list answer in its list field.
 */
package com.dorlanix.tm.bean

data class BankCardListBean(val list: List<BankCardBean>)
