/*
 * Makes a spec choice Parcelable. The Parcel constructor reads id and then name, the same order
 * that writeToParcel writes them.
 */
package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * One choice within a SpecCategory; ProductProperty.specIds lists these ids.
 */
data class Spec(
    val id: Int,
    val name: String
) : Parcelable {
  constructor(source: Parcel) : this(
      source.readInt(),
      source.readString()!!
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeInt(id)
    writeString(name)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Spec> = object : Parcelable.Creator<Spec> {
      override fun createFromParcel(source: Parcel): Spec = Spec(source)

      override fun newArray(size: Int): Array<Spec?> = arrayOfNulls(size)
    }
  }
}
