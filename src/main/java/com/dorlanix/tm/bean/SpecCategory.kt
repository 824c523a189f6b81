/*
 * Holds one spec category of a product and lets Android pass it between components as a
 * Parcelable; the Parcel constructor must read the fields in the same order that writeToParcel
 * writes them.
 */
package com.dorlanix.tm.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * "specCategories": [
 *   {
 *     "id": 1,
 *     "name": "颜色",
 *     "productId": 1,
 *     "specs": [ ... ]
 *   }
 * ]
 */
data class SpecCategory(
    val id: Int,
    val name: String,
    val productId: Int,
    val specs: List<Spec>
) : Parcelable {
    /**
     * Rebuilds specs by filling a fresh ArrayList with readList, using Spec's class loader so each
     * element can be restored.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString(),
        source.readInt(),
        ArrayList<Spec>().apply { source.readList(this, Spec::class.java.classLoader) }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(name)
        writeInt(productId)
        writeList(specs)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpecCategory> = object : Parcelable.Creator<SpecCategory> {
            override fun createFromParcel(source: Parcel): SpecCategory = SpecCategory(source)
            override fun newArray(size: Int): Array<SpecCategory?> = arrayOfNulls(size)
        }
    }
}
