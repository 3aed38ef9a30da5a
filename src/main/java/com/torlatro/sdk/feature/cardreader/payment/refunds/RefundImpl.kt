/*
 * Drives one refund through a small state machine. Actions are posted to an events loop and
 * reduced against the current state. The state's change hook sends the network request when the
 * state first enters Refunding. The request's outcome comes back through the callback as internal
 * Completed or Failed actions, which go through the same loop. Start checks refundability and
 * moves to WaitingConfirmation, Confirm moves to Refunding, and Completed and Failed are terminal
 * states that ignore every action.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.network.RefundRequest
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID

internal class RefundImpl(
    private val networkModule: NetworkModule,
    private val translations: Translations,
    private val refundInfo: RefundInfo,
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val locationInfo: LocationInfo,
    private val eventsLoop: EventsLoop = TransactionsManager.eventsLoop
) : Refund {

    /**
     * Turns network results into actions instead of setting state directly, so results are reduced
     * in order with user actions on the events loop.
     */
    private val callback = object : RefundsManager.Callback<RefundPayload, RefundFailureReason> {
        override fun onSuccess(payload: RefundPayload) {
            action(Refund.Action.Internal.Completed(payload))
        }

        override fun onFailure(reason: RefundFailureReason) {
            action(Refund.Action.Internal.Failed(reason))
        }
    }

    override val reference: TransactionReference = refundInfo.reference

    override val id: UUID = refundInfo.id

    /**
     * mutate is handed to the state as its change hook; that hook is the only place the refund
     * request is started.
     */
    override val state: MutableState<Refund.State> = MutableState.create(Refund.State.Initial, this::mutate)

    /**
     * Start fails at once with NotRefundable when the card payment isn't refundable. Cancel ends
     * the refund with the generic Failed reason. Any other action leaves Initial unchanged.
     */
    private fun reduce(current: Refund.State.Initial, action: Refund.Action): Refund.State = when (action) {
        is Refund.Action.Start -> if (refundInfo.cardPayment.isRefundable)
            Refund.State.WaitingConfirmation(refundInfo)
        else Refund.State.Failed(refundInfo, RefundFailureReason.NotRefundable(translations))
        is Refund.Action.Cancel -> Refund.State.Failed(refundInfo, RefundFailureReason.Failed(translations))
        else -> current
    }

    /**
     * Only Confirm leaves this state; any other action keeps waiting for confirmation.
     */
    private fun reduce(current: Refund.State.WaitingConfirmation, action: Refund.Action): Refund.State = when (action) {
        is Refund.Action.Confirm -> Refund.State.Refunding(current.refundInfo)
        else -> current
    }

    /**
     * Only the internal results from the network callback can end Refunding.
     */
    private fun reduce(current: Refund.State.Refunding, action: Refund.Action): Refund.State = when (action) {
        is Refund.Action.Internal.Completed -> Refund.State.Completed(refundInfo, action.payload)
        is Refund.Action.Internal.Failed -> Refund.State.Failed(refundInfo, action.reason)
        else -> current
    }

    /**
     * Terminal state: the refund has succeeded and no action changes it.
     */
    private fun reduce(current: Refund.State.Completed, action: Refund.Action): Refund.State = current

    private fun reduce(current: Refund.State.Failed, action: Refund.Action): Refund.State = current

    /**
     * The when has no else branch, so every state type must be listed here; each typed overload
     * decides which actions that state accepts.
     */
    internal fun reduce(current: Refund.State, action: Refund.Action): Refund.State = when (current) {
        is Refund.State.Initial -> reduce(current, action)
        is Refund.State.WaitingConfirmation -> reduce(current, action)
        is Refund.State.Refunding -> reduce(current, action)
        is Refund.State.Failed -> reduce(current, action)
        is Refund.State.Completed -> reduce(current, action)
    }

    private fun mutate(old: Refund.State, new: Refund.State) {
        // The request goes out only on the transition into Refunding. An update that stays in
        // Refunding, for example an ignored action, sends no second request.
        if (old !is Refund.State.Refunding && new is Refund.State.Refunding) {
            doRefund(refundInfo, callback)
        }
    }

    internal fun doRefund(
        refundInfo: RefundInfo,
        callback: RefundsManager.Callback<RefundPayload, RefundFailureReason>
    ) {
        // The body combines app, platform and last known location data with the refund amount, the
        // original card payment's transaction id and the reference.
        val payload = RefundRequest.create(appInfo, platformInfo, locationInfo.lastKnown)
            .amount(refundInfo.amount)
            .cardPaymentUuid(refundInfo.cardPayment.transactionId)
            .reference(refundInfo.reference)
            .build()

        Log.refundsManager.d("App -> Backend [Refund] $payload")

        // RefundResponseCallback maps the HTTP result onto the success and failure callbacks,
        // which feed Completed or Failed back into action.
        val client = networkModule.createNetworkClient(Service.CardPayment, Scope.Refund)
        client.request(
            path = "refund",
            json = payload,
            callback = RefundResponseCallback(refundInfo, translations, callback)
        )
    }

    override fun action(action: Refund.Action) {
        // Every reduction runs on the events loop, so actions from the app and from network
        // callbacks are applied one at a time.
        eventsLoop.post { state.update { reduce(it, action) } }
    }
}
