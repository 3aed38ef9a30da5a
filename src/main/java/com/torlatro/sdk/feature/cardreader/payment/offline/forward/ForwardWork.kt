/*
 * Names the two kinds of forwarding job, approved and declined, each keyed by a local transaction
 * id. RetryForwardWorker writes the type string into its input data and later reads it back to
 * rebuild the job.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

internal sealed interface ForwardWork {
    val type: String
    val localTransactionId: String

    data class ApprovedPayment(
        override val localTransactionId: String
    ) : ForwardWork {
        override val type: String = FORWARD_WORK_TYPE_APPROVED
    }

    data class DeclinedPayment(
        override val localTransactionId: String
    ) : ForwardWork {
        override val type: String = FORWARD_WORK_TYPE_DECLINED
    }

    companion object {
        /**
         * Queued work keeps the old strings, so changing these values would send pending retries
         * into RetryForwardWorker's failure branch.
         */
        const val FORWARD_WORK_TYPE_APPROVED = "Approved"
        const val FORWARD_WORK_TYPE_DECLINED = "Declined"
    }
}
