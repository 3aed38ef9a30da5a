/*
 * Validates a payment amount by walking the merchant's transaction config down to one payment
 * type's entry and then comparing the amount with that entry's bounds. Each missing level returns
 * its own Result, so callers can tell a missing login from a gap in the config. The empty
 * companion exists only to carry the create factory.
 */
package com.torlatro.sdk.core.payment

import com.torlatro.android.entities.PaymentType
import com.torlatro.sdk.core.user.UserModule

/**
 * Checks an amount against the limits that the merchant's transaction config sets for one payment
 * type, in the merchant's currency.
 */
interface PaymentTypeValidator {
    fun validate(amount: Long): Result

    sealed class Result {
        object Ok : Result()
        object NotAuthenticated : Result()
        object EmptyConfigurationForCurrency : Result()
        object EmptyConfigurationForPaymentType : Result()
        object EmptyMinimumAmount : Result()
        object EmptyMaximumAmount : Result()

        /**
         * [amount] is the limit that was crossed.
         */
        class AboveMaximum(val amount: Long) : Result()
        class BelowMinimum(val amount: Long) : Result()
    }

    companion object
}

fun PaymentTypeValidator.Companion.create(paymentType: PaymentType, userModule: UserModule): PaymentTypeValidator =
    object : PaymentTypeValidator {
        // The config is read on each call, so a validator outlives a user config sync.
        override fun validate(amount: Long): PaymentTypeValidator.Result {
            // The checks run in this order and stop at the first gap: login, currency, currency
            // table, payment type entry, minimum, maximum.
            val config = userModule.transactionConfig ?: return PaymentTypeValidator.Result.NotAuthenticated
            val currency = userModule.currency ?: return PaymentTypeValidator.Result.NotAuthenticated
            val entries = config.configByCurrency[currency] ?: return PaymentTypeValidator.Result.EmptyConfigurationForCurrency
            val entry = entries[paymentType.value] ?: return PaymentTypeValidator.Result.EmptyConfigurationForPaymentType
            val min = entry.minTransactionAmount ?: return PaymentTypeValidator.Result.EmptyMinimumAmount
            val max = entry.maxTransactionAmount ?: return PaymentTypeValidator.Result.EmptyMaximumAmount
            // Both limits are inclusive. With min 100 and max 5000, 50 gives BelowMinimum(100),
            // 6000 gives AboveMaximum(5000), and 100 or 5000 gives Ok.
            return when {
                amount < min -> PaymentTypeValidator.Result.BelowMinimum(min)
                amount > max -> PaymentTypeValidator.Result.AboveMaximum(max)
                else -> PaymentTypeValidator.Result.Ok
            }
        }
    }
