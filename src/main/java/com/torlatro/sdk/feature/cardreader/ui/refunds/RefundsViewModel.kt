/*
 * Connects a card refund action to PaymentRefundsViewModel. start records the action once and then
 * looks up the original card payment through RefundsManager on the IO dispatcher. The callback
 * result becomes a view intent: on success, a Start intent carries a RefundInfo built from the
 * payment payload plus the action's amount and refund reference; on failure, a
 * RetrievePaymentFailed intent carries the reason. state republishes the inner model's state as
 * LiveData, and viewIntent forwards other intents from the UI.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.feature.cardreader.models.refunds.PaymentRefundsViewModel
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.Dispatchers

@PublishedApi
internal class RefundsViewModel : ViewModel() {

    /**
     * Holds the refund state; this class only feeds it intents and exposes its state.
     */
    private val viewModel = PaymentRefundsViewModel()

    val state = viewModel.state.toLiveData()

    @Suppress("LateinitUsage")
    private lateinit var action: CardAction.CardRefund

    private val monitoredViewModelScope = viewModelScope.asMonitored

    fun start(action: CardAction.CardRefund, refundsManager: RefundsManager) {
        // Repeated calls on the same instance keep the first action and do not fetch again, so the
        // lookup runs at most once per ViewModel.
        if (!::action.isInitialized) {
            this.action = action
            fetch(refundsManager)
        }
    }

    private fun fetch(refundsManager: RefundsManager) {
        monitoredViewModelScope.launch(Dispatchers.IO) {
            // Without a payment reference there is nothing to look up, so the coroutine ends and
            // no intent is sent.
            val reference = action.paymentReferenceId ?: return@launch
            fetchReference(reference, refundsManager)
        }
    }

    // Stays suspended until the scope is cancelled; results are delivered through viewIntent
    private suspend fun fetchReference(transactionReference: String, refundsManager: RefundsManager) {
        suspendCancellableCoroutine<Unit> {
            // The callbacks read action, which start assigns before calling fetch, so it is
            // initialized by the time either callback runs.
            refundsManager.retrieveCardPayment(transactionReference, object : RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
                override fun onFailure(reason: RetrieveCardPaymentFailureReason) {
                    viewIntent(PaymentRefundsViewModel.ViewIntent.Internal.RetrievePaymentFailed(reason))
                }

                override fun onSuccess(payload: CardPaymentPayload) {
                    viewIntent(
                        PaymentRefundsViewModel.ViewIntent.Start(
                            RefundInfo.Builder(payload)
                                .amount(action.amount)
                                .reference(action.refundReference)
                                .build(),
                        )
                    )
                }
            })
        }
    }

    /**
     * Single entry point for intents, used by the callbacks above as well as by the UI.
     */
    fun viewIntent(viewIntent: PaymentRefundsViewModel.ViewIntent) = viewModel.intent(viewIntent)
}
