package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * A shipping address (the server spells realnname so). isDefault is not sent by the server: the
 * address list sets it from findDefaultAddress, and it travels with the parcel.
 */
data class SiteBean(
    val id: Int,
    val realnname: String,
    val phone: String,
    val province: String,
    val city: String,
    val area: String,
    val detail: String,
    var isDefault: Boolean = false
) : Parcelable {
  constructor(source: Parcel) : this(
      source.readInt(),
      source.readString()!!,
      source.readString()!!,
      source.readString()!!,
      source.readString()!!,
      source.readString()!!,
      source.readString()!!,
      1 == source.readInt()
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeInt(id)
    writeString(realnname)
    writeString(phone)
    writeString(province)
    writeString(city)
    writeString(area)
    writeString(detail)
    writeInt(if (isDefault) 1 else 0)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<SiteBean> = object : Parcelable.Creator<SiteBean> {
      override fun createFromParcel(source: Parcel): SiteBean = SiteBean(source)

      override fun newArray(size: Int): Array<SiteBean?> = arrayOfNulls(size)
    }
  }
}
