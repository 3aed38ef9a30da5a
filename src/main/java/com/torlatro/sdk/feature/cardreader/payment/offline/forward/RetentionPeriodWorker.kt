/*
 * Runs as a WorkManager job that deletes expired offline payments through the
 * OfflinePaymentManager taken from the global context. Two request builders schedule it: one runs
 * once, and the other repeats every 12 hours with no constraints.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager

internal class RetentionPeriodWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams), Loggable by loggable("RetentionPeriodWorker") {
    /**
     * Resolved on first use inside doWork, so the global context must already hold the manager
     * when the job runs.
     */
    private val offlinePaymentManager: OfflinePaymentManager by lazy {
        TorlatroGlobalContext.get(KeyTag(OfflinePaymentManager::class.java), null)
    }

    override suspend fun doWork(): Result {
        offlinePaymentManager.deleteAllExpired()
        // Success is reported only after the delete call returns, and an exception from
        // deleteAllExpired propagates out of doWork.
        return Result.success()
    }
}
