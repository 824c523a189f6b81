/*
 * Makes a bank card Parcelable so it can be passed between screens. The Parcel constructor must
 * read the fields in exactly the order that writeToParcel writes them.
 */
package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * A bound bank card. cardNumber is at least four digits, since screens show its last four.
 */
data class BankCardBean(
    val id: Int,
    val cardType: String,
    val cardNumber: String,
    val realname: String,
    val phone: String
) : Parcelable {
  /**
   * The !! throws at once if a string comes back null, which writeToParcel never writes.
   */
  constructor(source: Parcel) : this(
      source.readInt(),
      source.readString()!!,
      source.readString()!!,
      source.readString()!!,
      source.readString()!!
  )

  /**
   * Returns 0 because the parcel carries no file descriptors.
   */
  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeInt(id)
    writeString(cardType)
    writeString(cardNumber)
    writeString(realname)
    writeString(phone)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<BankCardBean> = object : Parcelable.Creator<BankCardBean> {
      override fun createFromParcel(source: Parcel): BankCardBean = BankCardBean(source)

      override fun newArray(size: Int): Array<BankCardBean?> = arrayOfNulls(size)
    }
  }
}
