/*
 * Declares the amount check, which returns Ok or Failed with a reason that can be shown to the
 * user.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * Checks a card payment's amount against the merchant's limits for card payments in the
 * transaction's currency.
 */
internal interface PaymentMethodValidator {
    /**
     * configs may list every currency and method; the check picks out the entries it needs.
     */
    fun validate(info: TransactionInfo, configs: List<PaymentMethodConfiguration>): Result

    sealed class Result {
        object Ok : Result() {
            override fun toString() = "Ok"
        }

        class Failed(val reason: TransactionFailureReason) : Result() {
            override fun toString() = "Failed[$reason]"
        }
    }
}
