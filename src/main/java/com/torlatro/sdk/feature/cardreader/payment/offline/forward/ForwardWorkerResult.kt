/*
 * Three outcomes of a forward attempt, which RetryForwardWorker maps to WorkManager retry or
 * success.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

internal sealed class ForwardWorkerResult {
    object Retry : ForwardWorkerResult()
    object Cancelled : ForwardWorkerResult()
    object Completed : ForwardWorkerResult()
}
