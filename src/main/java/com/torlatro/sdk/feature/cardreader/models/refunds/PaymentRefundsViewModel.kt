/*
 * Drives one refund through a state machine in which every change, whether from the view or from
 * observers, is an intent folded into a new State by reduce inside _state.update. mutate is given
 * to the state holder together with the initial state and takes an old and a new State. On each
 * such pair it attaches or detaches the manager and refund observers and sends the schedule
 * request when scheduling begins. The flow runs from Start to ConnectingToRefundsManager, then to
 * SchedulingRefund or ConnectingToRefund once a refund with a matching id is listed, then through
 * the refund's own updates to Completed or Failed. Stop resets to Initial.
 */
package com.torlatro.sdk.feature.cardreader.models.refunds

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.ViewModel
import com.torlatro.sdk.feature.cardreader.payment.refunds.Refund
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

/**
 * The refunds manager defaults to the one in CardReaderFeature.Configuration; it is also the
 * manager that mutate observes and asks to schedule.
 */
internal class PaymentRefundsViewModel(
    private val refundsManager: RefundsManager = CardReaderFeature.Configuration.refundsManager,
) : ViewModel<PaymentRefundsViewModel.State, PaymentRefundsViewModel.ViewIntent> {

    /**
     * Turns manager updates into intents. HasRefunds joins the active and finished lists, so a
     * refund that already finished can still be found by id; any other manager state is ignored.
     */
    private val refundsManagerObserver = object : StateObserver<RefundsManager.State> {
        override fun onNext(state: RefundsManager.State) {
            when (state) {
                is RefundsManager.State.Empty ->
                    intent(ViewIntent.Internal.EmptyRefunds)
                is RefundsManager.State.HasRefunds ->
                    intent(ViewIntent.Internal.HasRefunds(state.active + state.finished))
                else -> Unit
            }
        }
    }

    /**
     * Turns each refund update into an Internal intent that carries the refund's latest
     * RefundInfo; unlisted refund states are ignored.
     */
    private val refundsObserver = object : StateObserver<Refund.State> {
        override fun onNext(state: Refund.State) {
            when (state) {
                is Refund.State.WaitingConfirmation ->
                    intent(ViewIntent.Internal.WaitingConfirmation(state.refundInfo))
                is Refund.State.Refunding ->
                    intent(ViewIntent.Internal.Refunding(state.refundInfo))
                is Refund.State.Failed ->
                    intent(ViewIntent.Internal.Failed(state.refundInfo, state.reason))
                is Refund.State.Completed ->
                    intent(ViewIntent.Internal.Completed(state.refundInfo, state.payload))
                else -> Unit
            }
        }
    }

    /**
     * Observer wiring and scheduling live in mutate, so the pure transitions below mostly return
     * states, apart from Cancel and Confirm forwarding an action.
     */
    private val _state = MutableState.create<State>(State.Initial, ::mutate)
    override val state: MutableState<State> = _state

    /**
     * Start works only from Initial, so a second Start during a refund is ignored and the first
     * refundInfo is kept.
     */
    private fun reduce(
        current: State,
        start: ViewIntent.Start,
    ): State = when (current) {
        is State.Initial ->
            State.Loading.ConnectingToRefundsManager(start.refundInfo)
        else -> current
    }

    /**
     * Stop resets from any state; because Initial holds neither a refund nor a manager, mutate
     * then removes whatever observer was still attached.
     */
    private fun reduce(
        current: State,
        stop: ViewIntent.Stop,
    ): State = State.Initial

    /**
     * Cancel is only forwarded while waiting for confirmation and returns the same state instance;
     * the actual transition arrives later as an intent from the refund observer.
     */
    private fun reduce(
        current: State,
        cancel: ViewIntent.Cancel,
    ): State = when (current) {
        is State.WaitingConfirmation -> current.apply {
            current.refund.action(Refund.Action.Cancel)
        }
        else -> current
    }

    /**
     * Like Cancel: the state is kept and the next state comes from the refund's own update.
     */
    private fun reduce(
        current: State,
        confirm: ViewIntent.Confirm,
    ): State = when (current) {
        is State.WaitingConfirmation -> current.apply {
            current.refund.action(Refund.Action.Confirm)
        }
        else -> current
    }

    /**
     * An empty manager has nothing to reuse, so scheduling starts; while already in
     * SchedulingRefund an Empty update is ignored, so no second schedule is sent.
     */
    private fun reduce(
        current: State,
        refunds: ViewIntent.Internal.EmptyRefunds,
    ): State = when (current) {
        is State.Loading.ConnectingToRefundsManager ->
            State.Loading.SchedulingRefund(current.refundInfo)
        else -> current
    }

    /**
     * From ConnectingToRefundsManager an existing refund with the same id is reused without
     * scheduling, otherwise scheduling starts. From SchedulingRefund the state waits until the
     * scheduled refund appears. Example: with id A and a list holding only B the result is
     * SchedulingRefund; a later list of B and A gives ConnectingToRefund for A.
     */
    private fun reduce(
        current: State,
        refunds: ViewIntent.Internal.HasRefunds,
    ): State = when (current) {
        is State.Loading.SchedulingRefund ->
            refunds.refunds.firstOrNull { it.id == current.refundInfo.id }?.let { refund ->
                State.Loading.ConnectingToRefund(current.refundInfo, refund)
            } ?: current
        is State.Loading.ConnectingToRefundsManager ->
            refunds.refunds.firstOrNull { it.id == current.refundInfo.id }?.let { refund ->
                State.Loading.ConnectingToRefund(current.refundInfo, refund)
            } ?: State.Loading.SchedulingRefund(current.refundInfo)
        else -> current
    }

    /**
     * The Refund object is carried over from the current state while RefundInfo comes from the
     * intent, so a refund can move back from Refunding to WaitingConfirmation and keep one
     * observed object.
     */
    private fun reduce(
        current: State,
        confirmation: ViewIntent.Internal.WaitingConfirmation,
    ): State = when (current) {
        is State.Loading.ConnectingToRefund ->
            State.WaitingConfirmation(confirmation.refundInfo, current.refund)
        is State.Refunding ->
            State.WaitingConfirmation(confirmation.refundInfo, current.refund)
        is State.WaitingConfirmation ->
            State.WaitingConfirmation(confirmation.refundInfo, current.refund)
        else -> current
    }

    /**
     * Same rule as WaitingConfirmation: the refund is kept and only RefundInfo is refreshed.
     */
    private fun reduce(
        current: State,
        refunding: ViewIntent.Internal.Refunding,
    ): State = when (current) {
        is State.Loading.ConnectingToRefund ->
            State.Refunding(refunding.refundInfo, current.refund)
        is State.Refunding ->
            State.Refunding(refunding.refundInfo, current.refund)
        is State.WaitingConfirmation ->
            State.Refunding(refunding.refundInfo, current.refund)
        else -> current
    }

    /**
     * From Loading the intent's RefundInfo is used; from Refunding or WaitingConfirmation the
     * state's own RefundInfo is kept. Completed holds no refund, so mutate detaches the refund
     * observer, and later intents other than Stop or RetrievePaymentFailed leave it unchanged.
     */
    private fun reduce(
        current: State,
        completed: ViewIntent.Internal.Completed,
    ): State = when (current) {
        is State.Loading ->
            State.Completed(completed.refundInfo, completed.payload)
        is State.Refunding ->
            State.Completed(current.refundInfo, completed.payload)
        is State.WaitingConfirmation ->
            State.Completed(current.refundInfo, completed.payload)
        else -> current
    }

    /**
     * Failed always takes the intent's info and reason, and stays until Stop or
     * RetrievePaymentFailed because the other reducers return it unchanged.
     */
    private fun reduce(
        current: State,
        failed: ViewIntent.Internal.Failed,
    ): State = when (current) {
        is State.Loading ->
            State.Failed(failed.refundInfo, failed.reason)
        is State.Refunding ->
            State.Failed(failed.refundInfo, failed.reason)
        is State.WaitingConfirmation ->
            State.Failed(failed.refundInfo, failed.reason)
        else -> current
    }

    /**
     * Replaces any current state, including Initial, Completed and Failed.
     */
    private fun reduce(
        current: State,
        failed: ViewIntent.Internal.RetrievePaymentFailed,
    ): State = State.RetrievePaymentFailed(failed.reason)

    /**
     * Non-null exactly for the states that hold a refund to observe; mutate compares the old and
     * new results.
     */
    private fun getRefundOrNull(
        state: State,
    ): Refund? = when (state) {
        is State.Loading.ConnectingToRefund -> state.refund
        is State.WaitingConfirmation -> state.refund
        is State.Refunding -> state.refund
        else -> null
    }

    /**
     * The manager is observed only during the two early loading steps.
     */
    private fun getRefundsManagerOrNull(
        state: State,
    ): RefundsManager? = when (state) {
        is State.Loading.ConnectingToRefundsManager -> refundsManager
        is State.Loading.SchedulingRefund -> refundsManager
        else -> null
    }

    // Attaches or detaches observers on state transitions and schedules the refund when entering SchedulingRefund.
    internal fun mutate(
        old: State,
        state: State,
    ) {
        // The observer is added only when the result goes from null to non-null, so moving between
        // refund-holding states, such as WaitingConfirmation to Refunding, keeps a single
        // registration instead of adding a duplicate.
        val refundOld = getRefundOrNull(old)
        val refundState = getRefundOrNull(state)
        if (refundOld == null && refundState != null) refundState.state.addObserver(refundsObserver)
        if (refundOld != null && refundState == null) refundOld.state.removeObserver(refundsObserver)

        // Going from ConnectingToRefundsManager to SchedulingRefund keeps the manager observer;
        // moving on to ConnectingToRefund removes it and adds the refund observer.
        val refundsManagerOld = getRefundsManagerOrNull(old)
        val refundsManagerState = getRefundsManagerOrNull(state)
        if (refundsManagerOld == null && refundsManagerState != null)
            refundsManagerState.state.addObserver(refundsManagerObserver)
        if (refundsManagerOld != null && refundsManagerState == null)
            refundsManagerOld.state.removeObserver(refundsManagerObserver)

        // This runs after the manager observer is attached, and only on entry into
        // SchedulingRefund. HasRefunds updates that return the same SchedulingRefund therefore do
        // not schedule again.
        if (old !is State.Loading.SchedulingRefund && state is State.Loading.SchedulingRefund) {
            refundsManager.action(RefundsManager.Action.ScheduleRefund(state.refundInfo))
        }
    }

    /**
     * The when is exhaustive over the sealed ViewIntent, so a new intent subclass will not compile
     * until it is routed here.
     */
    internal fun reduce(
        current: State,
        intent: ViewIntent,
    ): State {
        return when (intent) {
            is ViewIntent.Start -> reduce(current, intent)
            is ViewIntent.Stop -> reduce(current, intent)
            is ViewIntent.Cancel -> reduce(current, intent)
            is ViewIntent.Confirm -> reduce(current, intent)
            is ViewIntent.Internal.Completed -> reduce(current, intent)
            is ViewIntent.Internal.Failed -> reduce(current, intent)
            is ViewIntent.Internal.RetrievePaymentFailed -> reduce(current, intent)
            is ViewIntent.Internal.EmptyRefunds -> reduce(current, intent)
            is ViewIntent.Internal.HasRefunds -> reduce(current, intent)
            is ViewIntent.Internal.WaitingConfirmation -> reduce(current, intent)
            is ViewIntent.Internal.Refunding -> reduce(current, intent)
        }
    }

    /**
     * The reducer runs inside update with the current state; the log line records the old state,
     * the new state and the intent.
     */
    override fun intent(intent: ViewIntent) {
        _state.update { state ->
            reduce(state, intent).also {
                Log.paymentRefundsViewModel.d("State: $state -> $it. Action: $intent")
            }
        }
    }

    /**
     * Each toString gives only the state name, so logs show no RefundInfo or payload contents.
     */
    internal sealed class State {
        object Initial : State() {
            override fun toString(): String = "Initial"
        }

        /**
         * Grouping the loading steps lets the Completed and Failed reducers accept any of them
         * with a single branch.
         */
        sealed class Loading : State() {
            internal class ConnectingToRefundsManager(
                val refundInfo: RefundInfo,
            ) : Loading() {
                override fun toString(): String = "ConnectingToRefundsManager"
            }

            internal class SchedulingRefund(
                val refundInfo: RefundInfo,
            ) : Loading() {
                override fun toString(): String = "SchedulingRefund"
            }

            internal class ConnectingToRefund(
                val refundInfo: RefundInfo,
                internal val refund: Refund,
            ) : Loading() {
                override fun toString(): String = "ConnectingToRefund"
            }
        }

        class WaitingConfirmation(
            val refundInfo: RefundInfo,
            internal val refund: Refund,
        ) : State() {
            override fun toString(): String = "WaitingConfirmation"
        }

        class Refunding(
            val refundInfo: RefundInfo,
            internal val refund: Refund,
        ) : State() {
            override fun toString(): String = "Refunding"
        }

        class Failed(
            val refundInfo: RefundInfo,
            val reason: RefundFailureReason,
        ) : State() {
            override fun toString(): String = "Failed"
        }

        class RetrievePaymentFailed(
            val reason: RetrieveCardPaymentFailureReason,
        ) : State() {
            override fun toString(): String = "RetrievePaymentFailed"
        }

        class Completed(
            val refundInfo: RefundInfo,
            val payload: RefundPayload,
        ) : State() {
            override fun toString(): String = "Completed"
        }
    }

    internal sealed class ViewIntent {
        internal class Start(
            val refundInfo: RefundInfo,
        ) : ViewIntent() {
            /**
             * Only the refund id is logged, not the rest of RefundInfo.
             */
            override fun toString(): String = "Start[${refundInfo.id}]"
        }

        internal object Stop : ViewIntent() {
            override fun toString(): String = "Stop"
        }

        internal object Cancel : ViewIntent() {
            override fun toString(): String = "Cancel"
        }

        internal class Confirm : ViewIntent() {
            override fun toString(): String = "Confirm"
        }

        /**
         * The observers in this class send these intents.
         */
        internal sealed class Internal : ViewIntent() {
            internal object EmptyRefunds : Internal() {
                override fun toString(): String = "EmptyRefunds"
            }

            /**
             * The list is ordered with active refunds first, then finished ones, and is searched
             * by id.
             */
            internal class HasRefunds(
                val refunds: List<Refund>,
            ) : Internal() {
                override fun toString(): String = "HasRefunds"
            }

            internal class WaitingConfirmation(
                val refundInfo: RefundInfo,
            ) : Internal() {
                override fun toString(): String = "WaitingConfirmation"
            }

            internal class Refunding(
                val refundInfo: RefundInfo,
            ) : Internal() {
                override fun toString(): String = "Refunding"
            }

            internal class Completed(
                val refundInfo: RefundInfo,
                val payload: RefundPayload,
            ) : Internal() {
                override fun toString(): String = "Completed"
            }

            internal class Failed(
                val refundInfo: RefundInfo,
                val reason: RefundFailureReason,
            ) : Internal() {
                override fun toString(): String = "Failed"
            }

            internal class RetrievePaymentFailed(
                val reason: RetrieveCardPaymentFailureReason,
            ) : Internal() {
                override fun toString(): String = "RetrievePaymentFailed"
            }
        }
    }
}
