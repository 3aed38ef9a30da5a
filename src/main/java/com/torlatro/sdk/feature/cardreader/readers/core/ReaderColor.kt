/*
 * Lists reader colors, each tied to a fixed integer code that serialize returns and parcels carry.
 * deserialize and the parcel creator map a code back to its color.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.os.Parcel
import android.os.Parcelable

enum class ReaderColor(private val color: Int) : Parcelable {
    Unknown(0),
    White(1),
    Black(2),
    Ocean(3);

    override fun describeContents(): Int = 0

    fun serialize() = color

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(color); companion object CREATOR : Parcelable.Creator<ReaderColor> {
        override fun createFromParcel(parcel: Parcel): ReaderColor = deserialize(parcel.readInt())
        override fun newArray(size: Int): Array<ReaderColor?> = arrayOfNulls(size)

        /**
         * Matches on the stored code rather than the position, and throws for any code not listed,
         * so reading a parcel with such a code fails.
         */
        @JvmStatic
        fun deserialize(color: Int): ReaderColor =
            ReaderColor.values().find { it.color == color } ?: throw RuntimeException("Unknown ordinal $color")
    }
}
