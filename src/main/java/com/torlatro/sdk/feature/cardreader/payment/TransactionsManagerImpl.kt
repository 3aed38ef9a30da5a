/*
 * Keeps the list of payments in progress and a capped list of finished ones. Each incoming action
 * is posted to the events loop and reduced there against the current state; the active list is
 * then mirrored into activeTransactions. Scheduling creates the transaction, builds its purchase
 * info and starts it. An observer on the transaction posts TransactionFinished once it reaches a
 * final state, which moves it to the finished list and drops the observer. Because reduce and the
 * observers both run on the events loop, the observers map is read and written only from that
 * loop.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

/**
 * Creates one transaction per scheduled payment and starts it; a transaction is active until it is
 * completed (or its failure has been completed on the reader), then it is kept among the last
 * finished ones.
 */
internal class TransactionsManagerImpl(
    override val stateManagers: List<ReaderStateManager>,
    override val paymentSettings: PaymentConfigurationManager,
    override val offlinePaymentManager: OfflinePaymentManager,
    override val paymentConfigurationManager: PaymentConfigurationManager,
    private val eventsLoop: EventsLoop,
    private val factory: (UUID, TransactionReference) -> Transaction,
    private val transactionAccessibilityFactory: TransactionAccessibilityFactory,
) : TransactionsManager {

    private val mutableState = MutableState.create<TransactionsManager.State>(TransactionsManager.State.Empty)

    override val state: com.torlatro.sdk.commons.state.State<TransactionsManager.State> = mutableState

    private val active = MutableStateFlow<List<Transaction>>(emptyList())

    override val activeTransactions: StateFlow<List<Transaction>> = active

    /**
     * Keyed by transaction id so the observer can be detached when the transaction finishes.
     */
    private val observers = mutableMapOf<UUID, StateObserver<Transaction.State>>()

    override fun action(action: TransactionsManager.Action) {
        eventsLoop.post {
            mutableState.update { current ->
                reduce(current, action).also { Log.TransactionsManager.d("State: $current -> $it. Action: $action") }
            }
            // Read after the update so the flow shows the list the new state holds; a state that
            // is not HasTransaction gives an empty list.
            active.value = (mutableState.value as? TransactionsManager.State.HasTransaction)?.active.orEmpty()
        }
    }

    private fun reduce(current: TransactionsManager.State, action: TransactionsManager.Action): TransactionsManager.State {
        val activeList = (current as? TransactionsManager.State.HasTransaction)?.active.orEmpty()
        val finishedList = (current as? TransactionsManager.State.HasTransaction)?.finished.orEmpty()
        return when (action) {
            is TransactionsManager.Action.ScheduleTransaction -> {
                val transaction = start(action)
                TransactionsManager.State.HasTransaction(activeList + transaction, finishedList)
            }
            is TransactionsManager.Action.TransactionFinished -> {
                // An id not in the active list, such as a second TransactionFinished for the same
                // payment, leaves the state unchanged.
                val transaction = activeList.firstOrNull { it.id == action.id } ?: return current
                observers.remove(transaction.id)?.let { transaction.state.removeObserver(it) }
                // Keeps only the newest entries: with a cap of 3 and finished [a, b, c], finishing
                // d yields [b, c, d].
                val finished = (finishedList + transaction).takeLast(MAX_FINISHED_TRANSACTIONS)
                TransactionsManager.State.HasTransaction(activeList - transaction, finished)
            }
        }
    }

    private fun start(action: TransactionsManager.Action.ScheduleTransaction): Transaction {
        val id = UUID.randomUUID()
        val transaction = factory(id, action.reference)
        // features is a bit set. With FEATURE_INSTALMENTS set and FEATURE_LOGIN clear, instalments
        // are enabled and in-flow login is not. A null initial accessibility config falls back to
        // NotRequested.
        val info = PurchaseInfo.create(
            id = id,
            amount = action.amount,
            reference = action.reference,
            // Without tipping the gratuity is settled at zero; otherwise the transaction asks for
            // it when the reader model's configuration has a tipping style.
            gratuity = if (action.tippingConfiguration?.isTippingEnabled() == true) GratuityInfo.NotRequested else GratuityInfo.Value(0),
            restartOnTimeout = false,
            isInstalmentsEnabled = action.features and TransactionsManager.FEATURE_INSTALMENTS != 0L,
            isAuthInFlowEnabled = action.features and TransactionsManager.FEATURE_LOGIN != 0L,
            accessibilityMode = transactionAccessibilityFactory.initialAccessibilityConfig() ?: AccessibilityMode.NotRequested,
            readerPaymentProperties = action.readerPaymentProperties,
            processingMode = action.processingMode,
        )
        // The transaction leaves the active list once it is done with its reader.
        val observer = StateObserver<Transaction.State> {
            if (it is Transaction.State.Completed || it is Transaction.State.CompletingFailedTransaction) {
                action(TransactionsManager.Action.TransactionFinished(id))
            }
        }
        // Stored before it is attached, so TransactionFinished can always find and detach it.
        observers[id] = observer
        transaction.state.addObserver(observer, eventsLoop)
        // Started only after the observer is attached, so the final states the start leads to are
        // seen.
        transaction.action(Transaction.Action.Start(info))
        return transaction
    }
}
