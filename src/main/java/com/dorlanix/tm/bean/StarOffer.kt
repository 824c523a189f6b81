/*
 * Holds an offer's id, text, photo strings and MyStarOffer entries, and parcels them between
 * Android components; the Parcel constructor reads the fields back in the order writeToParcel
 * writes them.
 */
package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

data class StarOffer(
    val id: Int,
    val content: String,
    val photos: List<String>,
    val myStarOffers: List<MyStarOffer>
) : Parcelable {

    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString(),
        source.createStringArrayList(),
        source.createTypedArrayList(MyStarOffer.CREATOR)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(content)
        writeStringList(photos)
        // A typed list stores no class names, so reading it back needs MyStarOffer.CREATOR, which
        // the Parcel constructor uses.
        writeTypedList(myStarOffers)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StarOffer> = object : Parcelable.Creator<StarOffer> {
            override fun createFromParcel(source: Parcel): StarOffer = StarOffer(source)
            override fun newArray(size: Int): Array<StarOffer?> = arrayOfNulls(size)
        }
    }
}
