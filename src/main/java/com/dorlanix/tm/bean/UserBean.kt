/*
 * A user that travels between screens as a Parcel: writeToParcel writes its eleven fields in
 * declaration order, and the Parcel constructor reads them back in that same order, so adding or
 * moving a field means changing both lists together.
 */
package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

data class UserBean(
    val id: Int,
    val username: String,
    val photo: String,
    val nickname: String,
    val gender: Int,
    val defaultAddressId: Int,
    val realname: String,
    val session: String,
    val isPayPassword: Int,
    val money: String,
    val money2: String
) : Parcelable {
  /**
   * Reads in writeToParcel's order. A user nested in another bean comes without session and
   * money, so an absent string reads back as "".
   */
  constructor(source: Parcel) : this(
      source.readInt(),
      source.readString() ?: "",
      source.readString() ?: "",
      source.readString() ?: "",
      source.readInt(),
      source.readInt(),
      source.readString() ?: "",
      source.readString() ?: "",
      source.readInt(),
      source.readString() ?: "",
      source.readString() ?: ""
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    // Ints and strings alternate here, so a step out of order would make every later read take the
    // wrong type.
    writeInt(id)
    writeString(username)
    writeString(photo)
    writeString(nickname)
    writeInt(gender)
    writeInt(defaultAddressId)
    writeString(realname)
    writeString(session)
    writeInt(isPayPassword)
    writeString(money)
    writeString(money2)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<UserBean> = object : Parcelable.Creator<UserBean> {
      override fun createFromParcel(source: Parcel): UserBean = UserBean(source)

      override fun newArray(size: Int): Array<UserBean?> = arrayOfNulls(size)
    }
  }
}
