/*
 * Holds the shipping addresses of one list answer in its list field.
 */
package com.dorlanix.tm.bean

data class SiteBeanList(val list: List<SiteBean>)
