package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.ui.FailureReason
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.parcelize.Parcelize

/**
 * The representation of the result of a QRC payment
 */
public sealed class QrcPaymentResult : Parcelable {

    /**
     * The result of a completed QRC payment with a [QrcPayment] as [payload]
     *
     * @see Parcelable
     */
    @Parcelize
    public class Completed(
        override val payload: QrcPayment,
    ) : QrcPaymentResult(), TorlatroResult.Completed<QrcPayment>

    /**
     * The result of a failed QRC payment with its [reason]
     *
     * @see Parcelable
     */
    @Parcelize
    public class Failed(
        override val reason: FailureReason = FailureReason.Unknown,
    ) : QrcPaymentResult(), TorlatroResult.Failed
}
