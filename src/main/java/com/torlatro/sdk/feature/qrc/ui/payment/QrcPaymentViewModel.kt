/*
 * Drives a QR payment screen by collecting the transaction flow from module.scheduleTransaction
 * once and publishing each mapped QrcPaymentViewState through the state LiveData that the UI
 * observes. User actions such as back, dismiss and finish read the current state value and post a
 * follow-up state; back also cancels the underlying QrcTransaction while it is InProgress or
 * Scanned. Subclasses supply the checkout data and all collaborators. onCleared cancels the
 * collection job, posts Invalid and releases the QR generator. The info-screen, link and QR-code
 * calls build their results and report analytics events along the way.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.feature.qrc.analytics.PaymentInfoAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.storage.PaymentStorage
import com.torlatro.sdk.feature.qrc.transaction.QrcTransaction
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionModule
import com.torlatro.sdk.feature.qrc.transaction.toPublicState
import com.torlatro.sdk.feature.qrc.ui.activation.QrcInfoProvider
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState.Authorizing
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState.Completed
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState.Failed
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState.Finish
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState.InProgress
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState.Initial
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState.Invalid
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState.Scanned
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState.Starting
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.Observer
import java.util.UUID

internal abstract class QrcPaymentViewModel : ViewModel() {

    companion object {
        /**
         * Milliseconds to wait after Completed before posting Finish.
         */
        private const val FINISH_DELAY = 1000L
    }

    /**
     * Kept so that onStart and onCleared can cancel the flow collection.
     */
    private var transactionJob: Job? = null
    private var transactionObserver: Observer? = null

    abstract val uuid: UUID
    abstract val checkout: QrcCheckout
    abstract val reference: String?
    abstract val module: QrcTransactionModule
    abstract val qrCodeGenerator: CachedQrCodeGenerator
    abstract val transactionReporter: TransactionAnalyticsReporter
    abstract val paymentInfoReporter: PaymentInfoAnalyticsReporter
    abstract val storage: PaymentStorage
    abstract val infoProvider: QrcInfoProvider
    abstract val baseLog: Log

    /**
     * It is lazy because baseLog is abstract, and a subclass override is not initialized while
     * this base class is being constructed. The hashCode suffix tells apart the logs of different
     * instances.
     */
    private val logger by lazy { baseLog.get("QrcPaymentViewModel-${hashCode()}") }
    private val monitoredViewModelScope = viewModelScope.asMonitored


    /**
     * It starts at Initial, which is the only state in which onStart does anything.
     */
    val state = MutableLiveData<QrcPaymentViewState>(Initial)

    fun onStart() {

        val current = state.value
        // This guard makes onStart run at most once, because every later call finds Starting or a
        // later state and returns.
        if (current !is Initial) {
            return
        }

        state.value = Starting

        // Cancels any earlier collection before the new one replaces it.
        transactionJob?.cancel()
        transactionJob = module.scheduleTransaction(uuid, checkout, reference)
            .onEach { (state, transaction) ->
                val transformed = transformQrcTransactionState(state, transaction)
                // The destructured state shadows the LiveData, so this. is required. postValue
                // hands the value to the main thread whatever dispatcher the monitored scope uses.
                this.state.postValue(transformed)
            }
            .conflate()
            .launchIn(monitoredViewModelScope)
    }

    public override fun onCleared() {
        super.onCleared()
        logger.d("onCleared State: ${state.value}")
        // Posting Invalid lets any observer that is still attached see a terminal state.
        state.postValue(Invalid)
        transactionJob?.cancel()
        qrCodeGenerator.release()
    }

    /**
     * The onboarding flag works one time only. It returns true at most once, because it clears the
     * stored flag in the same call.
     */
    fun onShouldOpenPaymentInfo(): Boolean {
        val should = storage.shouldOpenInfoOnBoarding
        if (should) storage.shouldOpenInfoOnBoarding = false
        return should
    }

    fun onInfoScreenOpened() {
        transactionReporter.reportInfoScreenOpen()
    }

    fun onInfoScreenClosed() {
        transactionReporter.reportInfoScreenClosed()
    }

    /**
     * Returns the bitmap or null and reports success or failure in either case.
     */
    fun onCreateQrCode(payload: String, size: Int): Bitmap? {
        return qrCodeGenerator.create(payload, size)?.let {
            transactionReporter.reportQrCodeGenerated()
            it
        } ?: run {
            transactionReporter.reportQrCodeGenerationFailed()
            null
        }
    }

    fun onDismissButtonClicked() {
        val value = state.value
        logger.d("dismiss State: ${value}")
        // Only Failed reacts. It is reposted with finish=true and the same info and reason, which
        // tells the UI to close. Every other state is ignored.
        if (value is Failed) {
            state.postValue(Failed(true, value.info, value.reason))
            return
        }
    }

    /**
     * Initial or Starting goes to Invalid. InProgress or Scanned posts a merchant-cancelled
     * failure and then cancels the transaction. Authorizing, Completed, Invalid and Finish are
     * ignored.
     */
    fun onBackPressed() {
        val value = state.value
        logger.d("### onBackPressed State: ${value}")

        if (value is Failed) {
            state.postValue(Failed(true, value.info, value.reason))
            return
        }

        if (value is Initial || value is Starting) {
            state.postValue(Invalid)
            return
        }
        // For example, backing out while the QR code is shown yields Failed(false, info,
        // CancelledByMerchant), so the failure is displayed and not dismissed. A second back press
        // then turns it into Failed(true).
        if (value is InProgress) {
            state.postValue(Failed(false, value.info, QrcTransactionFailureReason.CancelledByMerchant))
            value.transaction.cancel()
            return
        }
        if (value is Scanned) {
            state.postValue(Failed(false, value.info, QrcTransactionFailureReason.CancelledByMerchant))
            value.transaction.cancel()
            return
        }
    }

    /**
     * Returns a VIEW intent for the URL configured for this type, or null when infoProvider has no
     * link for it. Analytics are reported only when a link exists.
     */
    fun onLinkClick(type: QrcLinkType): Intent? {
        val info = infoProvider.links[type]?.let {
            when (type) {
                QrcLinkType.READ_MORE -> paymentInfoReporter.reportClickedReadMore()
                QrcLinkType.GENERAL_TERMS -> paymentInfoReporter.reportClickedGeneralTerms()
                QrcLinkType.PAYMENT_TERMS -> paymentInfoReporter.reportClickedPaymentsTerms()
                QrcLinkType.PRIVACY_TERMS -> paymentInfoReporter.reportClickedPrivacyTerms()
                else -> Unit
            }
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(it)
            }
        }
        return info
    }

    /**
     * It acts only from Completed. Finish arrives after FINISH_DELAY, which is 1000 ms. Because
     * the coroutine runs in viewModelScope, clearing the model first cancels it.
     */
    fun onQrcPaymentFinished(){
        val current = state.value
        if (current is Completed) {
            viewModelScope.launch {
                delay(FINISH_DELAY)
                state.postValue(Finish)
            }
        }
    }
    private fun transformQrcTransactionState(
        internalState: QrcTransactionInternal.State,
        transaction: QrcTransaction?,
    ): QrcPaymentViewState {
        val state = internalState.toPublicState()
        // Initial and Starting return before the transaction is touched. Every other state needs a
        // non-null transaction, or the !! below throws.
        if (state == QrcTransaction.State.Initial) {
            return Initial
        }
        if (state == QrcTransaction.State.Starting) {
            return Starting
        }
        logger.d("internalState: $internalState")
        logger.d("transaction: $transaction")
        val info = transaction!!.info

        return when (state) {
            is QrcTransaction.State.QrCodePayload -> {
                InProgress(state.payload, info, transaction)
            }
            QrcTransaction.State.Authorizing -> {
                Authorizing(info, transaction)
            }
            is QrcTransaction.State.Completed -> {
                Completed(info, state.payment)
            }

            is QrcTransaction.State.Failed -> {
                Failed(false, info, state.reason)
            }

            QrcTransaction.State.Scanned -> {
                Scanned(info, transaction)
            }
            else -> {

                // Any public state not matched above maps to Invalid.
                Invalid
            }
        }

    }
}
