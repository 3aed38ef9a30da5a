/*
 * Background worker that hands the actual forwarding to a ForwardPaymentManager taken from the
 * global context. It then maps that manager's result to a WorkManager result: Cancelled and
 * Completed both finish the work as success, while Retry waits and then asks WorkManager to run it
 * again.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.loggable

import kotlinx.coroutines.delay

internal class ForwardOfflinePaymentsWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(
    context,
    workerParams
), Loggable by loggable("ForwardOfflinePaymentsWorker") {

    /**
     * The manager is looked up on first use inside doWork, not when the worker is constructed.
     */
    private val forwardPaymentManager: ForwardPaymentManager by lazy {
        TorlatroGlobalContext.get(KeyTag(ForwardPaymentManager::class.java), null)
    }

    override suspend fun doWork(): Result {
        return when (forwardPaymentManager.doForward()) {
            ForwardWorkerResult.Cancelled -> Result.success()
            ForwardWorkerResult.Completed -> Result.success()
            ForwardWorkerResult.Retry -> {
                // This five-second pause happens inside the worker before it returns retry, on top
                // of any backoff WorkManager applies before the next run.
                delay(timeMillis = FORWARD_WORKER_RETRY_DELAY)
                Result.retry()
            }
        }
    }
}
