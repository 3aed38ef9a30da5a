/*
 * Holds three tip percentages that can be sent in a Parcel and returned as a list clamped to a
 * maximum. writeToParcel and CREATOR read and write the fields in the same order.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable

data class TippingPercentageOptions(
    val option1: Int,
    val option2: Int,
    val option3: Int,
) : Parcelable {
    /**
     * Each option is clamped into 1..maxPercentage. For example, options 5, 15, 30 with
     * maxPercentage 20 give [5, 15, 20], and an option of 0 becomes 1. A maxPercentage below 1
     * makes the range empty, and coerceIn then throws IllegalArgumentException.
     */
    fun getOptions(maxPercentage: Int): List<Int> = listOf(
        option1.coerceIn(1, maxPercentage),
        option2.coerceIn(1, maxPercentage),
        option3.coerceIn(1, maxPercentage),
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TippingPercentageOptions> = object : Parcelable.Creator<TippingPercentageOptions> {
            // The fields must be read in the order writeToParcel writes them, option1 to option3,
            // or the values end up in the wrong slots.
            override fun createFromParcel(parcel: Parcel) = TippingPercentageOptions(
                option1 = parcel.readInt(),
                option2 = parcel.readInt(),
                option3 = parcel.readInt(),
            )

            override fun newArray(size: Int): Array<TippingPercentageOptions?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(
        parcel: Parcel,
        flags: Int,
    ) {
        parcel.writeInt(option1)
        parcel.writeInt(option2)
        parcel.writeInt(option3)
    }
}
