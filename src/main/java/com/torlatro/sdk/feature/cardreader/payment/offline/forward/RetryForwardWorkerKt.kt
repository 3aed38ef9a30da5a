package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest

import java.util.concurrent.TimeUnit

/**
 * Represents a work request for retrying the forwarding of an offline transaction.
 *
 * @param forwardWork Instance of [ForwardWork]
 * @param initialDelaySeconds [Long] The initial delay before the work request is executed in seconds
 */
internal fun workRequestRetryForward(
    forwardWork: ForwardWork,
    initialDelaySeconds: Long
): OneTimeWorkRequest {
    // These two strings are all the worker receives. type must be one of the ForwardWork
    // constants, or the worker fails.
    val inputData = Data.Builder()
        .putString(RetryForwardWorker.KEY_LOCAL_TX_ID, forwardWork.localTransactionId)
        .putString(RetryForwardWorker.KEY_FORWARD_WORK_TYPE, forwardWork.type)
        .build()

    // Runs only on a connected network. For example, initialDelaySeconds = 30 means it cannot
    // start earlier than 30 s after being queued. The tag lets all forward retries be looked up or
    // cancelled together.
    return OneTimeWorkRequest.Builder(RetryForwardWorker::class.java)
        .setInputData(inputData)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
        .addTag("work_manager_tag_saf_forward_worker")
        .build()
}
