package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * A like request: the game ticket (its score and useDate, the end of the countdown, in epoch
 * ms) with its poster and the post that users like.
 */
data class DianZanBean(
    val score: Int,
    val useDate: String,
    val starOfferId: Int,
    val user: UserBean,
    val starOffer: StarOffer
) : Parcelable {
  constructor(source: Parcel) : this(
      source.readInt(),
      source.readString()!!,
      source.readInt(),
      source.readParcelable<UserBean>(UserBean::class.java.classLoader)!!,
      source.readParcelable<StarOffer>(StarOffer::class.java.classLoader)!!
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeInt(score)
    writeString(useDate)
    writeInt(starOfferId)
    writeParcelable(user, 0)
    writeParcelable(starOffer, 0)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<DianZanBean> = object : Parcelable.Creator<DianZanBean> {
      override fun createFromParcel(source: Parcel): DianZanBean = DianZanBean(source)

      override fun newArray(size: Int): Array<DianZanBean?> = arrayOfNulls(size)
    }
  }
}
