/*
 * Holds the settings for one transaction: a context string, raw descriptor byte arrays, the
 * payment method and the network client. The companion's invoke lets callers write
 * TransactionConfig(...) and get a TransactionConfigImpl back.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient

internal sealed class TransactionConfig {
    internal companion object {
        @JvmStatic
        internal operator fun invoke(
            context: String,
            descriptors: List<ByteArray>,
            method: PaymentMethod,
            networkClient: NetworkClient
        ): TransactionConfig =
            TransactionConfigImpl(
                context,
                descriptors,
                method,
                networkClient
            )
    }

    /**
     * Returns a new config with only the context replaced.
     */
    internal abstract fun mutate(context: String): TransactionConfig
    internal abstract val context: String
    internal abstract val descriptors: List<ByteArray>
    internal abstract val method: PaymentMethod
    internal abstract val networkClient: NetworkClient
}
