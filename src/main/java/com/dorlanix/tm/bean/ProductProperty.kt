/*
 * Holds price, image, stock and spec id data linked to a product by productId, and makes it
 * Parcelable so ProductDetail can carry it.
 */
package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

data class ProductProperty(
    val id: Int,
    val price: Double,
    val thumb: String,
    val storage: Int,
    val specIds: String,
    val productId: Int
) : Parcelable {
  /**
   * Reads the six values in the exact order writeToParcel writes them; readString()!! throws if a
   * string slot holds null.
   */
  constructor(source: Parcel) : this(
      source.readInt(),
      source.readDouble(),
      source.readString()!!,
      source.readInt(),
      source.readString()!!,
      source.readInt()
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeInt(id)
    writeDouble(price)
    writeString(thumb)
    writeInt(storage)
    writeString(specIds)
    writeInt(productId)
  }

  companion object {
    @JvmField
    @Suppress("unused")
    val CREATOR: Parcelable.Creator<ProductProperty> = object : Parcelable.Creator<ProductProperty> {
      override fun createFromParcel(source: Parcel): ProductProperty =
          ProductProperty(source)

      override fun newArray(size: Int): Array<ProductProperty?> = arrayOfNulls(size)
    }
  }
}
