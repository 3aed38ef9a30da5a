/*
 * Holds one currency-and-method pair of amount limits, built from the transaction configuration,
 * and writes it to or reads it from a binary stream in a fixed field order.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.TransactionConfig
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * The amount limits of one payment method in one currency, from the merchant's transaction
 * configuration. A missing limit is stored as -1.
 */
class PaymentMethodConfiguration internal constructor(
    val currency: String,
    val method: String,
    val minAmount: Long?,
    val maxAmount: Long?,
) {
    /**
     * The order must match deserialize: two UTF strings, then the minimum and the maximum as
     * longs.
     */
    fun serialize(out: DataOutputStream) {
        out.writeUTF(currency)
        out.writeUTF(method)
        out.writeLong(minAmount ?: -1L)
        out.writeLong(maxAmount ?: -1L)
    }

    companion object {
        /**
         * Any negative long reads back as null. For example, a missing maximum is written as -1
         * and comes back as no limit.
         */
        fun deserialize(inp: DataInputStream) = PaymentMethodConfiguration(
            inp.readUTF(),
            inp.readUTF(),
            inp.readLong().takeIf { it >= 0 },
            inp.readLong().takeIf { it >= 0 },
        )
    }
}

/**
 * Flattens the per-currency map into one entry per currency and method, so a currency with two
 * methods gives two entries.
 */
internal fun TransactionConfig.toPaymentMethodConfiguration(): List<PaymentMethodConfiguration> =
    configByCurrency.flatMap { (currency, entries) ->
        entries.map { (method, entry) ->
            PaymentMethodConfiguration(currency.name, method, entry.minTransactionAmount, entry.maxTransactionAmount)
        }
    }
