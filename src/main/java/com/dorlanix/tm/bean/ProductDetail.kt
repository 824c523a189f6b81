/*
 * Carries the full data for one product and lets Android pass it between components through a
 * Parcel. writeToParcel writes every field in declaration order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two must always be changed
 * together.
 */
package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

data class ProductDetail(
    val id: Int,
    val name: String,
    val price: Double,
    val explain: String,
    val thumb: String,
    val slides: List<String>,
    val createdDate: String,
    val adminId: Int,
    val details: String,
    val isValid: Int,
    val level: Int,
    val province: String,
    val city: String,
    val sort: Int,
    val sales: Int,
    val storage: Int,
    val type: Int,
    val tags: List<Tag>?,
    val specCategorys: List<SpecCategory>,
    val productPropertys: List<ProductProperty>
) : Parcelable {
  /**
   * Rebuilds an instance by reading values in exactly the order writeToParcel wrote them; one
   * mismatch would shift every later field. The three nested lists are filled into fresh
   * ArrayLists, so tags always comes back non-null even though the property allows null.
   */
  constructor(source: Parcel) : this(
      source.readInt(),
      source.readString()!!,
      source.readDouble(),
      source.readString()!!,
      source.readString()!!,
      source.createStringArrayList()!!,
      source.readString()!!,
      source.readInt(),
      source.readString()!!,
      source.readInt(),
      source.readInt(),
      source.readString()!!,
      source.readString()!!,
      source.readInt(),
      source.readInt(),
      source.readInt(),
      source.readInt(),
      ArrayList<Tag>().apply { source.readList(this, Tag::class.java.classLoader) },
      ArrayList<SpecCategory>().apply { source.readList(this, SpecCategory::class.java.classLoader) },
      ArrayList<ProductProperty>().apply { source.readList(this, ProductProperty::class.java.classLoader) }
  )

  override fun describeContents() = 0

  /**
   * Each write here pairs with the read at the same position in the Parcel constructor.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeInt(id)
    writeString(name)
    writeDouble(price)
    writeString(explain)
    writeString(thumb)
    writeStringList(slides)
    writeString(createdDate)
    writeInt(adminId)
    writeString(details)
    writeInt(isValid)
    writeInt(level)
    writeString(province)
    writeString(city)
    writeInt(sort)
    writeInt(sales)
    writeInt(storage)
    writeInt(type)
    writeList(tags)
    writeList(specCategorys)
    writeList(productPropertys)
  }

  companion object {
    /**
     * JvmField exposes CREATOR as a static field, which the Android Parcelable framework looks up
     * by name.
     */
    @JvmField
    @Suppress("unused")
    val CREATOR: Parcelable.Creator<ProductDetail> = object : Parcelable.Creator<ProductDetail> {
      override fun createFromParcel(source: Parcel): ProductDetail =
          ProductDetail(source)

      override fun newArray(size: Int): Array<ProductDetail?> = arrayOfNulls(size)
    }
  }
}
