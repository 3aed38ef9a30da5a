/*
 * Closed set of parcelable payment types, each a singleton whose toString returns its display
 * label.
 */
package com.torlatro.sdk.feature.qrc.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class QrcPaymentType private constructor(private val toString: String) : Parcelable {
    /**
     * Returns the constructor label, so Venmo prints as "Venmo".
     */
    override fun toString(): String = toString

    @Parcelize
    object PayPal : QrcPaymentType("PayPal")

    @Parcelize
    object Venmo : QrcPaymentType("Venmo")

    @Parcelize
    object Klarna : QrcPaymentType("Klarna")
}
