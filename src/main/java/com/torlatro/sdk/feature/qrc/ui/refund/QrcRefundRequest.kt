package com.torlatro.sdk.feature.qrc.ui.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.refund.RefundType

/**
 * Request refund for specific paymentReference
 * @property paymentType determining the Type of Payment for the Refund
 * @property refundType determining if the Refund is Partial or Full
 * @property paymentReference represents the Payment Identification
 * @property refundReference represents the Refund Identification
 */
class QrcRefundRequest(
    val paymentType: QrcPaymentType?,
    val refundType: RefundType?,
    val paymentReference: String?,
    val refundReference: String?,
) :
    Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in this order, and createFromParcel reads them back the same way. Both
     * methods change together. Null paymentType or refundType round-trips as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(paymentType, flags)
        parcel.writeParcelable(refundType, flags)
        parcel.writeString(paymentReference)
        parcel.writeString(refundReference)
    }

    companion object CREATOR : Parcelable.Creator<QrcRefundRequest> {
        override fun createFromParcel(parcel: Parcel): QrcRefundRequest {
            // This class's class loader is passed so that Parcelable types from this module can be
            // resolved when reading. Without it, unmarshalling can fail with a
            // ClassNotFoundException.
            val paymentType = parcel.readParcelable<QrcPaymentType>(QrcRefundRequest::class.java.classLoader)
            val refundType = parcel.readParcelable<RefundType>(QrcRefundRequest::class.java.classLoader)
            val paymentReference = parcel.readString()
            val refundReference = parcel.readString()
            return QrcRefundRequest(paymentType, refundType, paymentReference, refundReference)
        }

        override fun newArray(size: Int): Array<QrcRefundRequest?> {
            return arrayOfNulls(size)
        }
    }
}
