/*
 * Lists the tipping choices for the newer readers as a sealed, Parcelable hierarchy, so a choice
 * can be put into an Android Parcel and read back. Choices without data are singletons; only
 * PredefinedPercentage carries data.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * How the third-generation card readers ask the cardholder for a tip.
 */
sealed class PayPalReaderTippingStyle : Parcelable {
    @Parcelize
    object None : PayPalReaderTippingStyle() {
        /**
         * Objects get no generated toString, so each one returns its own name for logs.
         */
        override fun toString() = "None"
    }

    @Parcelize
    object Default : PayPalReaderTippingStyle() {
        override fun toString() = "Default"
    }

    @Parcelize
    object CustomAmount : PayPalReaderTippingStyle() {
        override fun toString() = "CustomAmount"
    }

    /**
     * Percentages offered on the reader; without [options], none are preset.
     */
    @Parcelize
    class PredefinedPercentage(val options: TippingPercentageOptions? = null) : PayPalReaderTippingStyle()

    /**
     * The style set in the merchant's settings.
     */
    @Parcelize
    object SDKConfigured : PayPalReaderTippingStyle() {
        override fun toString() = "SDKConfigured"
    }
}
