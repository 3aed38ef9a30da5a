/*
 * Implements the refunds manager as a reducer over immutable states. action() runs reduce inside
 * state.update, and scheduling a refund creates, observes and starts a Refund as a side effect of
 * that reduction. A single shared observer turns each refund's Completed or Failed state into an
 * internal RefundFinished action, which moves the refund from active to finished. Card-payment
 * retrieval is a separate chain: the user config supplies the currency, a request to payment/card
 * fetches and parses the payment, and a refundable check follows before the caller hears back
 * through a wrapper built with the events loop.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.network.CardPaymentPayloadParser
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

import java.net.URLEncoder
import java.util.Currency
import java.util.UUID
import kotlin.math.max

/**
 * eventsLoop defaults to the shared TransactionsManager loop and is used only to wrap retrieval
 * callbacks.
 */
internal class RefundsManagerImpl(
    private val merchantConfig: MerchantConfig,
    private val networkModule: NetworkModule,
    private val translations: Translations,
    private val refundFactory: (RefundInfo) -> Refund,
    private val eventsLoop: EventsLoop = TransactionsManager.eventsLoop
) : RefundsManager {

    override val state: MutableState<RefundsManager.State> = MutableState
        .create<RefundsManager.State>(
            initial = RefundsManager.State.Empty,
        )

    /**
     * One observer instance serves every refund, so onRefundFinished can detach it from a specific
     * refund by identity.
     */
    private val refundObserver = object : StateObserver<Refund.State> {

        override fun onNext(newState: Refund.State) {
            when (newState) {
                is Refund.State.Completed -> {
                    action(RefundsManager.Action.Internal.RefundFinished(newState.refundInfo.id))
                }
                is Refund.State.Failed -> {
                    action(RefundsManager.Action.Internal.RefundFinished(newState.refundInfo.id))
                }
                else -> {}
            }
        }
    }

    override fun action(action: RefundsManager.Action) {
        // Side effects such as starting a refund happen inside this update, during the state
        // transition.
        state.update { currentState ->
            reduce(currentState, action).also { newState ->
                Log.refundsManager.d("State $currentState -> $newState. Action: $action")
            }
        }
    }

    /**
     * Dispatches on the current state; the when is exhaustive over the sealed State, so a new
     * State subclass must be handled here.
     */
    internal fun reduce(
        current: RefundsManager.State,
        action: RefundsManager.Action
    ): RefundsManager.State {
        return when (current) {
            is RefundsManager.State.Empty -> current.reduce(action)
            is RefundsManager.State.HasRefunds -> current.reduce(action)
        }
    }

    private fun RefundsManager.State.Empty.reduce(
        action: RefundsManager.Action
    ): RefundsManager.State {
        // With no refunds tracked, a RefundFinished has nothing to move and is ignored.
        return when (action) {
            is RefundsManager.Action.ScheduleRefund -> RefundsManager.State.HasRefunds(
                active = listOf(createAndStartRefund(action)),
                finished = emptyList()
            )
            is RefundsManager.Action.Internal.RefundFinished -> this
        }
    }

    private fun RefundsManager.State.HasRefunds.reduce(
        action: RefundsManager.Action
    ): RefundsManager.State {
        return when (action) {
            is RefundsManager.Action.ScheduleRefund -> {
                // A ScheduleRefund whose id is already active returns the same state, so no second
                // Refund is created or started.
                val activeHasAction = active.any { it.id == action.refundInfo.id }
                if (activeHasAction) return this
                // finished keeps only the last refund, so only that one id is guarded here; an id
                // finished earlier can be scheduled again.
                val finishedHasAction = finished.any { it.id == action.refundInfo.id }
                if (finishedHasAction) return this

                // Appending keeps active in scheduling order.
                RefundsManager.State.HasRefunds(
                    active = active + createAndStartRefund(action),
                    finished = finished
                )
            }
            is RefundsManager.Action.Internal.RefundFinished -> {
                onRefundFinished(this, action.id)
            }
        }
    }

    private fun createAndStartRefund(
        action: RefundsManager.Action.ScheduleRefund
    ): Refund {
        // The observer is attached before Start so state changes caused by starting still reach
        // refundObserver.
        val refund = refundFactory.invoke(action.refundInfo)
        refund.state.addObserver(refundObserver)
        refund.action(Refund.Action.Start)
        return refund
    }

    override fun retrieveCardPayment(
        referenceId: String,
        callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
    ) {
        android.util.Log.d("###", "Retrieving in Manager")
        // Every outcome below, including the immediate failures, goes through this wrapper built
        // with the events loop.
        val callbackWrapper = CallbackWrapper(eventsLoop, callback)

        // An empty reference fails with NotFound before any config or network call.
        if (referenceId.isEmpty()) {
            android.util.Log.d("###", "No reference")
            callbackWrapper.onFailure(RetrieveCardPaymentFailureReason.NotFound(translations))
            return
        }
        android.util.Log.d("###", "Getting merchant config")
        // A config failure and an unusable currency are both reported as NotAuthorized.
        merchantConfig.getUserConfigAsync { result: Result<UserConfig> ->
            result
                .onSuccess { userConfig: UserConfig ->
                    android.util.Log.d("###", "Has merchant config -> $userConfig")
                    val currency = userConfig.toCurrency()
                    if (currency != null) {
                        android.util.Log.d("###", "Do retrieve")
                        doRetrieve(referenceId, currency, callbackWrapper)
                    } else {
                        callbackWrapper.onFailure(
                            RetrieveCardPaymentFailureReason.NotAuthorized(translations)
                        )
                    }
                }
                .onFailure {
                    callbackWrapper.onFailure(
                        RetrieveCardPaymentFailureReason.NotAuthorized(translations)
                    )
                }
        }
    }

    private fun UserConfig.toCurrency(): Currency? {
        return try {
            // Currency.getInstance accepts only ISO 4217 codes; any other name throws, is logged
            // and yields null.
            Currency.getInstance(userInfo.currency.name)
        } catch (ignored: IllegalArgumentException) {
            Log.refundsManager.e("Can't get currency from name '${userInfo.currency}'", ignored)
            return null
        }
    }

    private fun doRetrieve(
        referenceId: String,
        currency: Currency,
        callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
    ) {
        val params = mapOf(
            "apiReference" to referenceId
        )
        // The parser gets the merchant currency and reference to build the CardPaymentPayload from
        // the response.
        val payloadParser = CardPaymentPayloadParser(currency, referenceId)

        Log.refundsManager.d("App -> Backend [RetrieveCardPayment:$referenceId]")
        // The response callback receives checkRefundable as a function reference, which it can
        // call with the parsed payment to start the second request.
        networkModule
            .createNetworkClient(Service.ApiAuthenticated, Scope.Refund)
            .request(
                path = "payment/card",
                params = params,
                callback = RetrieveCardPaymentResponseCallback(
                    referenceId = referenceId,
                    translations = translations,
                    callback = callback,
                    payloadParser = payloadParser,
                    checkCardRefundable = ::checkRefundable
                )
            )
    }

    internal fun checkRefundable(
        cardPaymentPayload: CardPaymentPayload,
        callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
    ) {

        // The transaction id is URL-encoded because it becomes a path segment, so a '/' in it
        // becomes %2F instead of adding a segment.
        val url = "payment/card/refundable/" +
            URLEncoder.encode(cardPaymentPayload.transactionId, Charsets.UTF_8.name())

        Log.refundsManager.d("App -> Backend [CheckRefundable:${cardPaymentPayload.transactionId}]")
        networkModule
            .createNetworkClient(Service.ApiAuthenticated, Scope.Refund)
            .request(
                path = url,
                params = emptyMap(),
                callback = CheckRefundableResponseCallback(
                    cardPaymentPayload = cardPaymentPayload,
                    translations = translations,
                    callback = callback
                )
            )
    }

    /**
     * An id not found in active, for example a repeated finish event, returns the state unchanged.
     */
    private fun onRefundFinished(state: RefundsManager.State.HasRefunds, id: UUID): RefundsManager.State.HasRefunds {
        val refund = state.active.firstOrNull { it.id == id }
        return if (refund != null) {
            // Detaching stops this finished refund from sending further actions to the manager.
            refund.state.removeObserver(refundObserver)

            // Only the most recently finished refund is kept
            val finished = (state.finished.asSequence()
                .drop(max(0, state.finished.size)) + refund)
                .toList()

            // drop skips every existing entry, so finished becomes just this refund: with finished
            // [A] and B finishing, the result is active without B and finished [B].
            RefundsManager.State.HasRefunds(
                active = (state.active - refund),
                finished = finished
            )
        } else {
            state
        }
    }
}
