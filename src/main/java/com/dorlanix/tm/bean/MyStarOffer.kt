/*
 * Carries one user's star-offer record (id, status, user and offer ids) and lets Android pass it
 * between components as a Parcelable. writeToParcel writes the four Ints in declaration order and
 * the Parcel constructor reads them back in that same order, so both must change together.
 */
package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

data class MyStarOffer(
        val id: Int,
        val status: Int,
        val userId: Int,
        val starOfferId: Int
) : Parcelable {
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(status)
        dest.writeInt(userId)
        dest.writeInt(starOfferId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MyStarOffer> = object : Parcelable.Creator<MyStarOffer> {
            override fun createFromParcel(source: Parcel): MyStarOffer {
                return MyStarOffer(source)
            }

            override fun newArray(size: Int): Array<MyStarOffer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
