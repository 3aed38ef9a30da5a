/*
 * Turns a checkout into a flow of transaction states. scheduleTransaction reads the organization
 * and currency from the user module. Without an organization it emits one failed state and ends.
 * Otherwise it builds a transaction through the injected factory and passes it to
 * performTransaction, which observes the transaction's state, starts it and relays each state
 * paired with that same transaction.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.model.QrcCheckout

import java.util.Currency
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion

import okhttp3.OkHttpClient

internal class QrcTransactionModule(
    private val userModule: UserModule, okHttpClient: OkHttpClient,
    private val transactionFactory: (QrcTransactionInfoInternal) -> QrcTransactionInternal
) : Loggable {

    /**
     * Yields null when no organization UUID is known; the currency is looked up using the name of
     * the user's currency as its code.
     */
    private fun getPaymentInfo(): PaymentInfo? {
        return userModule.organizationUUID?.let {
            PaymentInfo(Currency.getInstance(userModule.currency?.name), it)
        }
    }

    private fun performTransaction(
        paymentInfo: PaymentInfo,
        transaction: QrcTransactionInternal
    ): Flow<QrcTransactionInternal.State> = flow {
        val observer = TransactionObserver()
        // The observer is added before Start so that no state change caused by starting is missed.
        transaction.state.addObserver(observer)
        transaction.action(QrcTransactionInternal.Action.Start)
        // A StateFlow never completes, so onCompletion, and with it the observer's removal, runs
        // only when the collector cancels or fails.
        emitAll(observer.events.onCompletion { transaction.state.removeObserver(observer) })
    }

    /**
     * Starts a transaction and emits its state changes, or a not authenticated
     * transaction when no organization is known.
     *
     * @param checkout the checkout of the transaction.
     *
     * @param reference optional reference stored in the transaction info.
     */
    fun scheduleTransaction(
        id: UUID,
        checkout: QrcCheckout,
        reference: String? = null
    ): Flow<TransactionFlow> =
        flow {
            // Because of flowOn, this whole block runs on Dispatchers.IO, including the user
            // lookups and starting the transaction.
            getPaymentInfo().also { debug("Schedule transaction for: $it") }.let { paymentInfo ->
                if (paymentInfo == null) {
                    debug("notAuthenticatedTransaction($id)")
                    // The caller gets a single Failed state, and the flow ends here.
                    emit(notAuthenticatedTransaction(id))
                    return@flow
                }
                val transactionInfo = QrcTransactionInfoInternalImpl(
                    id,
                    paymentInfo.currency, paymentInfo.organization, checkout,
                    reference
                )
                transactionFactory(transactionInfo).run {
                    emitAll(
                        performTransaction(paymentInfo, this)
                            .map { TransactionFlow(it, this) }
                    )
                }
            }
        }.flowOn(Dispatchers.IO)

    /**
     * A transaction that failed before it started, for a merchant that isn't logged in.
     */
    private fun notAuthenticatedTransaction(id: UUID) = TransactionFlow(
        QrcTransactionInternal.State.Failed(id, QrcTransactionFailureReason.NotAuthenticated),
        object : QrcTransaction {
            override val info = object : QrcTransactionInfo {
                override val id = id
            }

            // Does nothing, since this transaction never started.
            override fun cancel() = Unit
        }
    )
}
