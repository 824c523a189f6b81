/*
 * Cart entry whose count and check flag stay mutable; it is flattened to and rebuilt from an
 * Android Parcel, which may hold a null product property.
 */
package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

data class CartItemBean(
    val id: Int ,
    var count: Int ,
    val userId: Int ,
    val productId: Int ,
    val productPropertyId: Int ,
    val product: ProductDetail ,
    val productProperty: ProductProperty? ,
    var isCheck: Boolean
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one order without
     * the other misassigns values.
     */
    constructor(source: Parcel) : this(
        source.readInt() ,
        source.readInt() ,
        source.readInt() ,
        source.readInt() ,
        source.readInt() ,
        source.readParcelable<ProductDetail>(ProductDetail::class.java.classLoader) ,
        source.readParcelable<ProductProperty>(ProductProperty::class.java.classLoader) ,
        1 == source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel , flags: Int) = with(dest) {
        writeInt(id)
        writeInt(count)
        writeInt(userId)
        writeInt(productId)
        writeInt(productPropertyId)
        writeParcelable(product , 0)
        writeParcelable(productProperty , 0)
        // Writes the boolean as 1 or 0; the reading constructor treats only 1 as true.
        writeInt(
            if(isCheck)
                1
            else
                0
        )

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CartItemBean> = object : Parcelable.Creator<CartItemBean> {
            override fun createFromParcel(source: Parcel): CartItemBean = CartItemBean(source)
            override fun newArray(size: Int): Array<CartItemBean?> = arrayOfNulls(size)
        }
    }
}
