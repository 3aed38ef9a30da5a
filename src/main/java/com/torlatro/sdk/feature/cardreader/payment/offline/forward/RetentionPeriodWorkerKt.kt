package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest

import java.util.concurrent.TimeUnit

/**
 * In hours. This is well above the 15-minute minimum WorkManager allows for periodic work.
 */
private const val RETENTION_PERIOD_WORKER_REPEAT_INTERVAL = 12L

/**
 * Represents a one-time work request for checking the retention period of offline transactions.
 * The work request does not have any constraints and is executed immediately.
 */
internal fun workRequestCheckRetentionOneTime(): OneTimeWorkRequest {
    // No input data is set, and RetentionPeriodWorker reads none.
    return OneTimeWorkRequest.Builder(RetentionPeriodWorker::class.java).build()
}

/**
 * Represents a periodic work request for checking the retention period of offline transactions.
 * The work request is executed periodically at a specified interval of hours.
 * The work request does not have any constraints and is executed immediately.
 */
internal fun workRequestCheckRetentionPeriodic(): PeriodicWorkRequest {
    // With no flex interval given, each run may happen at any point within its 12-hour period.
    return PeriodicWorkRequest.Builder(
        RetentionPeriodWorker::class.java,
        RETENTION_PERIOD_WORKER_REPEAT_INTERVAL,
        TimeUnit.HOURS
    ).build()
}
