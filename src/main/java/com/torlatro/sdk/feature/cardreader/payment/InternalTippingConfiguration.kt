package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.InternalTorlatroReaderTippingStyle.None
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build

/**
 * A data class representing the internal tipping configuration for the SDK.
 *
 * This class is used internally to convert the SDK-facing [TippingConfiguration]
 * to a type that is modeled to work better within the SDK.
 *
 * @property torlatroReaderTippingStyle The tipping style for Torlatro readers.
 * @property payPalReaderTippingStyle The tipping style for PayPal readers.
 */
data class InternalTippingConfiguration(
    val torlatroReaderTippingStyle: InternalTorlatroReaderTippingStyle = None,
    val payPalReaderTippingStyle: PayPalReaderTippingStyle = PayPalReaderTippingStyle.None,
) : Parcelable {

    /**
     * Holds no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * Check if tipping is enabled for either the attached Torlatro or PayPal readers
     * or if the device we're running on is a Torlatro Reader itself (which is by definition
     * tippingEnabled == true)
     *
     * @return `true` if tipping is enabled, `false` otherwise.
     */
    fun isTippingEnabled() = torlatroReaderTippingStyle != None || payPalReaderTippingStyle != PayPalReaderTippingStyle.None || Build.isTorlatroTerminal()

    /**
     * Write order must match createFromParcel: the enum name first, then the PayPal style.
     */
    override fun writeToParcel(dest: Parcel, desc: Int) {
        dest.writeString(torlatroReaderTippingStyle.name)
        dest.writeParcelable(payPalReaderTippingStyle, desc)
    }

    /**
     * A companion named CREATOR is exposed as the static CREATOR field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<InternalTippingConfiguration> {
        /**
         * valueOf throws on an unknown name, and !! throws if either value is missing. Renaming an
         * enum constant breaks restoring older parcels.
         */
        override fun createFromParcel(src: Parcel) = InternalTippingConfiguration(
            torlatroReaderTippingStyle = InternalTorlatroReaderTippingStyle.valueOf(src.readString()!!),
            payPalReaderTippingStyle = src.readParcelable<PayPalReaderTippingStyle>(InternalTippingConfiguration::class.java.classLoader)!!,
        )

        override fun newArray(size: Int) = arrayOfNulls<InternalTippingConfiguration>(size)
    }
}
