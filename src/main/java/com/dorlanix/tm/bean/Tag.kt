/*
 * A tag with an id and a title that can be parcelled between Android components; id is written
 * before title, and the Parcel constructor reads them back in that order.
 */
package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 标签
 */
data class Tag(val id: Int, val title: String) : Parcelable {
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Tag> = object : Parcelable.Creator<Tag> {
            override fun createFromParcel(source: Parcel): Tag = Tag(source)
            override fun newArray(size: Int): Array<Tag?> = arrayOfNulls(size)
        }
    }
}
