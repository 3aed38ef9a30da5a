/*
 * Holds transaction limits by currency and kind, a payment session's idle timeout in milliseconds,
 * and the supported reader names. The companion's invoke builds a TransactionConfigImpl.
 */
package com.torlatro.android.entities

interface TransactionConfig {
    /**
     * The entries of each currency, by kind of transaction.
     */
    val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntry>>
    val paymentSessionMaxIdleTimeMs: Long
    val supportedReaders: Set<String>

    companion object {
        // The companion has only an operator invoke and no function-type supertype, so it can't be
        // passed where a factory function is expected.
        operator fun invoke(
            configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntry>>,
            paymentSessionMaxIdleTimeMs: Long,
            supportedReaders: Set<String>,
        ): TransactionConfig = TransactionConfigImpl(configByCurrency, paymentSessionMaxIdleTimeMs, supportedReaders)
    }
}

internal data class TransactionConfigImpl(
    override val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntry>>,
    override val paymentSessionMaxIdleTimeMs: Long,
    override val supportedReaders: Set<String>,
) : TransactionConfig
