/*
 * Represents an SDK-level failure that carries a TorlatroSDKFailureReason and is Parcelable.
 * writeToParcel writes only the reason, and the Creator rebuilds the error by reading it back. The
 * companion's CREATOR field is what Android looks up when unparcelling.
 */
package com.torlatro.sdk.core.error

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.ui.TorlatroResult

class TorlatroSDKError(override val reason: TorlatroSDKFailureReason) : Parcelable, TorlatroResult.Failed {
    override fun toString(): String {
        return "TorlatroSDKError[$reason]"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(reason, flags)
    }

    class Creator : Parcelable.Creator<TorlatroSDKError> {
        /**
         * The !! throws if the parcel yields a null reason, so this read must match what
         * writeToParcel wrote.
         */
        override fun createFromParcel(source: Parcel) =
            TorlatroSDKError(source.readParcelable(TorlatroSDKError::class.java.classLoader)!!)

        override fun newArray(size: Int) = arrayOfNulls<TorlatroSDKError>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TorlatroSDKError> = Creator()
    }
}
