/*
 * Holds the fields of a declined reply; transactionId may be absent.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

class TransactionDeclinedPayload(val state: String, val result: String, val title: String, val description: String, val transactionId: String? = null) {
}
