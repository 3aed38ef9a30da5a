/*
 * Holds the outcome and card details of one offline payment; forwardTime is the only mutable field
 * and is -1 unless it is given a value.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

data class DeferredResponsePayload(
    val approved: Boolean,
    val transactionId: String,
    val localTransactionId: String,
    val referenceNumber: String,
    val amount: Long,
    val entryMode: String,
    val maskedPan: String,
    val aid: String,
    val tsi: String,
    val tvr: String,
    val applicationName: String,
    val authorizationCode: String?,
    val cardType: String?,
    val cvm: String?,
    var forwardTime: Long = -1
)
