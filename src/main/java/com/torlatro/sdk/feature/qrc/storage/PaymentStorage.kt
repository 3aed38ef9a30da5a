/*
 * Declares the merchant setting that is kept between payments, with a companion that factories can
 * extend.
 */
package com.torlatro.sdk.feature.qrc.storage

/**
 * What the payment screens keep for the merchant between payments.
 */
interface PaymentStorage {
    /**
     * Whether the next payment opens the info screen first.
     */
    var shouldOpenInfoOnBoarding: Boolean

    companion object
}
