/*
 * A Parcelable summary of a QRC payment; Parcelize generates its write and read code, so it can
 * travel inside a Bundle.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import kotlinx.parcelize.Parcelize

@Parcelize
public class QrcPaymentPayload(
    public val type: QrcPaymentType,
    public val amount: Long,
    public val reference: String,
    public val transactionId: String?,
    public val referenceNumber: String?,
) : Parcelable
