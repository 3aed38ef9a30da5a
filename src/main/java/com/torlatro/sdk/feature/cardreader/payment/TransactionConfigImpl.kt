/*
 * Implements TransactionConfig as an immutable holder; mutate builds a new instance that takes the
 * new context and passes on the same descriptors list, method and client references.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient

internal class TransactionConfigImpl(
    override val context: String,
    override val descriptors: List<ByteArray>,
    override val method: PaymentMethod,
    override val networkClient: NetworkClient
) : TransactionConfig() {
    override fun mutate(context: String): TransactionConfig = TransactionConfigImpl(
        context,
        descriptors,
        method,
        networkClient
    )
}
