/*
 * Runs one QR-code refund screen. onStart collects RefundModule's refund flow, maps each module
 * state to a parcelable screen State and posts it to LiveData held in a SavedStateHandle. A
 * forever observer added in init passes each change to onMutate, which sends analytics events on
 * state transitions. onStart also hands the module a deferred that onConfirmClick completes.
 * Factory builds the model from the refund arguments, and onCleared detaches the observer.
 */
package com.torlatro.sdk.feature.qrc.ui.refund

import android.app.Activity
import android.os.Parcelable
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.savedstate.SavedStateRegistryOwner
import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.qrc.analytics.RefundAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.reportFailureReason
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.toRefundFailureReason
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.feature.qrc.refund.RefundModule
import com.torlatro.sdk.feature.qrc.refund.RefundModule.RefundState
import com.torlatro.sdk.feature.qrc.refund.RefundType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.parcelize.Parcelize
import java.util.UUID
import okhttp3.OkHttpClient

internal class QrcRefundViewModel(
    private val handle: SavedStateHandle,
    private val uuid: UUID,
    internal val request: QrcRefundRequest,
    private val okHttpClient: OkHttpClient
) : ViewModel() {
    private val monitoredViewModelScope: CoroutineScope = viewModelScope.asMonitored
    /**
     * The module is lazy, so the non-null assertion on paymentType runs on the first onStart call,
     * not at construction, and throws there if the request has no payment type.
     */
    private val refundModule: RefundModule by lazy { RefundModule(okHttpClient, request.paymentType!!) }
    /**
     * The uuid in the key keeps separate refunds in one SavedStateHandle from overwriting each
     * other's state.
     */
    private val tag = "QrcRefundViewModel#state#$uuid"
    private val confirmationHalt = CompletableDeferred<Unit>()
    /**
     * getLiveData returns the saved value after a process restart and falls back to Initial only
     * when nothing was stored.
     */
    private val state: MutableLiveData<State> = handle.getLiveData(tag, State.Initial)
    private var reporter: RefundAnalyticsReporter? = null
    private val mutationObserver: Observer<State>

    init {
        // Remembers the previous state so that each transition is reported once
        var previous = state.value ?: State.Initial
        mutationObserver = Observer { state ->
            onMutate(previous, state)
            previous = state
        }
        state.observeForever(mutationObserver)
    }

    /**
     * The reporter is looked up by its class and the payment type's string form, and the lambda
     * supplies a list holding this model's uuid.
     */
    private fun onCreateReporter(type: QrcPaymentType): RefundAnalyticsReporter? =
        TorlatroGlobalContext.get(KeyTag(RefundAnalyticsReporter::class.java, type.toString())) {
            listOf(uuid)
        }

    /**
     * Only a case-insensitive match of VENMO gives Venmo. Any other value, such as "card", gives
     * PayPal.
     */
    private fun String.toQrcPaymentType() =
        when {
            "VENMO".equals(this, ignoreCase = true) -> QrcPaymentType.Venmo
            else -> QrcPaymentType.PayPal
        }

    /**
     * The payment's own amount becomes the refunded amount, and the transaction id is null when
     * the payment has no details.
     */
    private fun QrcPayment.toQrcRefund(originalAmount: Long, reference: String?) =
        QrcRefund(type, amount, originalAmount, reference, details?.transactionId, uuid)

    private fun updateViewState(value: RefundState) {
        // Initial and Retrieving both show Loading. Retrieve failures are converted to a
        // RefundFailureReason, while refund failures already carry one.
        val newState = when (value) {
            is RefundState.Initial -> State.Loading
            RefundState.Retrieving -> State.Loading
            is RefundState.Retrieved -> State.Ready(value.payment)
            is RefundState.Refunding -> State.Refunding(value.payment)
            is RefundState.Success -> State.Success(value.payment.toQrcRefund(value.amount, value.refundReference))
            is RefundState.RetrieveFailure -> State.Failed(value.reason.toRefundFailureReason())
            is RefundState.RefundFailure -> State.Failed(value.reason)
        }
        // postValue works from any thread but merges values posted before the main thread runs, so
        // onMutate can miss intermediate states.
        state.postValue(newState)
    }

    fun getState(): MutableLiveData<State> = state

    fun onBackPressed() {
        // setValue needs the main thread. onMutate reports this change as a cancelled refund.
        state.value = State.Invalid
    }

    public override fun onCleared() {
        super.onCleared()
        // observeForever is not tied to any lifecycle, so the observer must be removed here or it
        // keeps receiving changes.
        state.removeObserver(mutationObserver)
        reporter = null
    }

    internal fun onConfirmClick(activity: Activity) {
        // Completing the deferred a second time has no effect, so repeated clicks change nothing.
        confirmationHalt.complete(Unit)
    }

    /**
     * Each event fires only when the state changes kind. For example, Ready, then Refunding, then
     * Ready reports viewed twice. A Failed or Invalid state reached before any payment is known
     * reports nothing, because the reporter is still null.
     */
    fun onMutate(old: State?, state: State) {
        val onViewed = state is State.Ready
        val type: String? = when (state) {
            is State.Ready -> state.payment.type
            is State.Refunding -> state.payment.type
            else -> null
        }
        if (type != null && reporter == null) reporter = onCreateReporter(type.toQrcPaymentType())
        if (onViewed && old !is State.Ready) reporter?.reportViewedRefund()
        if (state is State.Success && old !is State.Success) reporter?.reportViewedRefundInfo()
        if (state is State.Failed && old !is State.Failed) reporter?.reportFailureReason(state.reason)
        if (state is State.Invalid && old !is State.Invalid) reporter?.reportCancelledRefund()
    }

    fun onStart(refundType: RefundType, paymentReference: String, refundReference: String) {
        // Each call starts a new collection, which stops when the ViewModel is cleared.
        refundModule.refundPayment(confirmationHalt, paymentReference, refundReference, refundType).onEach(::updateViewState).launchIn(monitoredViewModelScope)
    }

    internal class Factory(
        owner: SavedStateRegistryOwner,
        private val uuid: UUID,
        private val refundType: RefundType,
        private val paymentType: QrcPaymentType,
        private val paymentReference: String,
        private val refundReference: String,
        private val okHttpClient: OkHttpClient
    ) : AbstractSavedStateViewModelFactory(owner, null) {
        /**
         * create ignores modelClass and always returns a QrcRefundViewModel cast to T.
         */
        override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle) =
            QrcRefundViewModel(handle, uuid, QrcRefundRequest(paymentType, refundType, paymentReference, refundReference), okHttpClient) as T
    }

    /**
     * Parcelable so that SavedStateHandle can store and restore the current state.
     */
    sealed class State : Parcelable {
        @Parcelize
        object Initial : State()

        @Parcelize
        object Loading : State()

        @Parcelize
        class Ready(val payment: QrcPayment) : State()

        @Parcelize
        class Refunding(val payment: QrcPayment) : State()

        @Parcelize
        class Success(val info: QrcRefund) : State()

        @Parcelize
        class Failed(val reason: RefundFailureReason) : State()

        @Parcelize
        object Invalid : State()
    }
}
