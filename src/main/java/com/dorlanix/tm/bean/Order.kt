/*
 * Holds one order record as parsed data, bundling its status and payment fields, the purchased
 * product and chosen property, the delivery address and a list of lotterys. Dates and money are
 * kept as strings.
 */
package com.dorlanix.tm.bean

/**
 * Being a data class, equality, hashCode and copy cover all nineteen fields. shipForm and score
 * are typed Any, so any value can occupy them.
 */
data class Order(val id: Int,
                 val status:Int,
                 val upgrade:Int,
                 val payType:Int,
                 val createdDate:String,
                 val payedDate:String,
                 val note:String,
                 val money:String,
                 val isDelete:Int,
                 val count:Int,
                 val userId:Int,
                 val product:Product,
                 val productProperty:ProductProperty,
                 val address:SiteBean,
                 val orderCollectionId:String,
                 val shipFormId:Int,
                 val shipForm:Any,
                 val score:Any,
                 val lotterys:List<Lottery>)
