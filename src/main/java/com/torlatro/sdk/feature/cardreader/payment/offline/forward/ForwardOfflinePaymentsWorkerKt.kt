/*
 * Builds the one-time request that schedules ForwardOfflinePaymentsWorker. The request waits for a
 * connected network, starts no earlier than one second after it is enqueued, and carries a tag
 * that lets callers find or cancel it.
 */
@file:JvmName("ForwardOfflinePaymentsWorkerKt")

package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder

import java.util.concurrent.TimeUnit

private const val FORWARD_WORKER_INITIAL_DELAY = 1L /*seconds*/
/**
 * Given in milliseconds for `delay`, whereas the initial delay above is in seconds.
 */
const val FORWARD_WORKER_RETRY_DELAY = 5000L // 5 seconds in milliseconds

fun workRequestForwardOfflinePayments(): OneTimeWorkRequest =
    OneTimeWorkRequestBuilder<ForwardOfflinePaymentsWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setInitialDelay(FORWARD_WORKER_INITIAL_DELAY, TimeUnit.SECONDS)
        .addTag("work_manager_tag_saf_forward_worker")
        .build()
