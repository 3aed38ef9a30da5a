/*
 * Runs a single WorkManager retry of forwarding one offline payment. workRequestRetryForward packs
 * the local transaction id and the ForwardWork type into input data, requires a connected network
 * and sets an initial delay. doWork reads the two values back, rebuilds the matching
 * ApprovedPayment or DeclinedPayment and passes it to the ForwardPaymentManager from the global
 * context. That manager's result decides whether WorkManager retries the job or finishes it.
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

internal class RetryForwardWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams), Loggable by loggable("RetryForwardWorker") {
    /**
     * Retry asks WorkManager to run the job again later, while Completed and Cancelled both end it
     * as success so it is not rerun.
     */
    private fun handleForwardWorkResult(result: ForwardWorkerResult): Result {
        return when (result) {
            is ForwardWorkerResult.Retry -> Result.retry()

            is ForwardWorkerResult.Completed,
            is ForwardWorkerResult.Cancelled,
            -> Result.success()
        }
    }

    override suspend fun doWork(): Result {
        // Retrying cannot restore missing input data, so the job fails at once.
        val localTxId = inputData.getString(KEY_LOCAL_TX_ID) ?: return Result.failure()
        val forwardWorkType = inputData.getString(KEY_FORWARD_WORK_TYPE) ?: return Result.failure()

        return try {
            // Lookup happens only when a known type reaches the manager, and inside the try, so a
            // lookup error becomes a failure result instead of escaping.
            val manager: ForwardPaymentManager by lazy {
                TorlatroGlobalContext.get(KeyTag(ForwardPaymentManager::class.java), null)
            }
            handleForwardWorkResult(
                when (forwardWorkType) {
                    ForwardWork.FORWARD_WORK_TYPE_APPROVED -> manager.retryForward(
                        ForwardWork.ApprovedPayment(
                            localTxId
                        )
                    )
                    ForwardWork.FORWARD_WORK_TYPE_DECLINED -> manager.retryForward(
                        ForwardWork.DeclinedPayment(
                            localTxId
                        )
                    )
                    else -> return Result.failure()
                }
            )
        } catch (e: java.lang.Exception) {
            // Any exception, including one thrown by retryForward, ends the job as failure rather
            // than retry.
            Result.failure()
        }
    }

    companion object {
        const val UNIQUE_WORK_NAME = "forward_tx_work_"

        /**
         * workRequestRetryForward shares these keys, so renaming them would make doWork fail on
         * jobs already queued.
         */
        const val KEY_LOCAL_TX_ID = "local_tx_id"
        const val KEY_FORWARD_WORK_TYPE = "forward_work_type"
    }
}
