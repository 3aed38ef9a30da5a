/*
 * Holds an approved offline payment record, turns an attempt count into a capped retry delay, and
 * parses the record's stored references back into a TransactionReference.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference

import java.util.UUID

import kotlin.math.pow

import org.json.JSONException
import org.json.JSONObject

/**
 * references holds JSON text that toTransactionReference parses; forwardAttempts and processState
 * start at 0.
 */
data class StoredPayment internal constructor(
    val localTransactionId: String,
    val userId: String,
    val paymentSessionId: UUID,
    val references: String,
    val localTransactionTime: Long,
    val expiryTime: Long,
    val amount: Long,
    val deferredRequest: String,
    val forwardAttempts: Int = 0,
    val processState: Int = 0,
)

/**
 * Backoff starts at 2 seconds and doubles per attempt: 2, 4, 8, 16, 32, 64, etc.,
 * capped at [BACKOFF_DELAY_SECONDS_CAP].
 */
const val BACKOFF_DELAY_SECONDS_INIT = 2L
const val BACKOFF_DELAY_SECONDS_CAP = 3600L

/**
 * Counts below 1 give 2 seconds, otherwise 2^count × 2: count 3 gives 16, count 11 gives 4096,
 * which is cut to 3600.
 */
fun Int.calculateExponentialBackoff(): Long =
    if (this < 1) BACKOFF_DELAY_SECONDS_INIT
    else {
        val backoffSec = (2.0.pow(this) * BACKOFF_DELAY_SECONDS_INIT).toLong()
        if (backoffSec < BACKOFF_DELAY_SECONDS_CAP) backoffSec
        else BACKOFF_DELAY_SECONDS_CAP
    }

/**
 * Invalid JSON in references yields null rather than an exception.
 */
internal fun StoredPayment.toTransactionReference(): TransactionReference? = try {
    TransactionReference.fromJSON(JSONObject(references))
} catch (e: JSONException) {
    null
}
