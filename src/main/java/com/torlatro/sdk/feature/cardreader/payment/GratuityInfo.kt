/*
 * A payment's gratuity in three cases; the validator stores accepted tips, and zero for skipped
 * ones, as Value.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * The gratuity of a payment: not asked for, to be asked on the reader, or a given amount.
 */
sealed class GratuityInfo {
    object NotRequested : GratuityInfo() {
        override fun toString() = "NotRequested"
    }

    object Requested : GratuityInfo() {
        override fun toString() = "Requested"
    }

    data class Value(val amount: Long) : GratuityInfo()
}
