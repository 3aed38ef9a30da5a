/*
 * Provides the base screen for each step of a card payment, driven by a transaction-state stream
 * from a view model shared across the activity. Once the view exists, every state is routed
 * through a single observer to its matching hook, and subclasses override only the hooks they
 * render. User actions travel back through viewIntent. The reader background is passed between
 * consecutive screens through the fragment arguments, so a screen can read the background of the
 * one before it.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency

/**
 * Every hook below is a no-op by default, so a subclass that ignores a state simply shows nothing
 * new for it.
 */
abstract class PaymentFragment : Fragment() {

    /**
     * Scoped to the activity, so all payment fragments in it observe and drive the same view model
     * instance.
     */
    private val viewModel: CardPaymentViewModel by activityViewModels()

    /**
     * Subclasses override this to report their reader background; -1 means no background, matching
     * the default read by previousReaderBackground.
     */
    internal open fun currentReaderBackground(): Int {
        return -1
    }

    open fun onCanceling(state: PaymentViewModel.State.Canceling) {}
    open fun onSelectInstallment(state: PaymentViewModel.State.SelectInstallment) {}
    open fun onBluetoothDisabled(state: PaymentViewModel.State.BluetoothDisabled) {}
    open fun onConnectingToReader(state: PaymentViewModel.State.ConnectingToReader) {}
    open fun onConnectReader(state: PaymentViewModel.State.ConnectReader) {}
    open fun onReaderIsSwitchedOff(state: PaymentViewModel.State.ReaderIsSwitchedOff) {}
    open fun onWakingUpReader(state: PaymentViewModel.State.WakingUpReader) {}
    open fun onReaderUpdating(state: PaymentViewModel.State.ReaderUpdating) {}
    open fun onReaderRebooting(state: PaymentViewModel.State.ReaderRebooting) {}
    open fun onUpdateFailed(state: PaymentViewModel.State.UpdateFailed) {}
    open fun onWaitingForGratuity(state: PaymentViewModel.State.WaitingForGratuity) {}
    open fun onGratuityNotSupported(state: PaymentViewModel.State.GratuityNotSupported) {}
    open fun onCancelingGratuity(state: PaymentViewModel.State.CancelingGratuity) {}
    open fun onWrongGratuityValue(state: PaymentViewModel.State.WrongGratuityValue) {}
    open fun onStartingTransaction(state: PaymentViewModel.State.StartingTransaction) {}
    open fun onPresentCard(state: PaymentViewModel.State.PresentCard) {}
    open fun onSelectAccessibilityMode(state: PaymentViewModel.State.SelectAccessibilityMode) {}
    open fun onConfigureAccessibilityMode(state: PaymentViewModel.State.ConfigureAccessibilityMode) {}
    open fun onCardPresented(state: PaymentViewModel.State.CardPresented) {}
    open fun onPaymentAppsList(state: PaymentViewModel.State.PaymentAppsList) {}
    open fun onPinEntrance(state: PaymentViewModel.State.PinEntrance) {}
    open fun onWrongPinEntered(state: PaymentViewModel.State.WrongPinEntered) {}
    open fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {}
    open fun onUploadingSignature(state: PaymentViewModel.State.UploadingSignature) {}
    open fun onRequireSignature(state: PaymentViewModel.State.RequireSignature) {}
    open fun onWaitingCardRemoval(state: PaymentViewModel.State.WaitingCardRemoval) {}
    open fun onApproved(state: PaymentViewModel.State.Approved) {}
    open fun onFailed(state: PaymentViewModel.State.Failed) {}
    open fun onCompleted(state: PaymentViewModel.State.Completed) {}

    /**
     * No-op by default; subclasses may override it to react to being detached.
     */
    internal open fun onDetaching() {
    }

    /**
     * A Cancel intent is translated into the CardPaymentViewModel's own Cancel intent instead of
     * being forwarded as it is; every other intent goes to the view model unchanged.
     */
    fun viewIntent(viewIntent: PaymentViewModel.ViewIntent) {
        when (viewIntent) {
            is PaymentViewModel.ViewIntent.Cancel -> {
                viewModel.intent(CardPaymentViewModel.ViewIntent.Cancel)
            }
            else -> viewModel.intent(viewIntent)
        }
    }

    /**
     * Returns null when the transaction has no installment option, so callers can omit the text
     * entirely.
     */
    fun formatInstallments(info: TransactionInfo) = info.installmentOption?.let {
        // Per-installment amount is the total divided by the count: an amount of 900 with 3
        // installments yields 300, shown as "( 3 x " followed by 300 formatted in the transaction
        // currency and " )".
        val formatAmount = formatCurrency(info.currency, info.amount / it.installments)
        "( ${it.installments} x $formatAmount )"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner rather than the fragment, so observation stops when the view
        // is destroyed and restarts with a fresh registration when a new view is created.
        viewModel.transactionState.observe(viewLifecycleOwner, stateObserver)
    }

    @PreviousReaderBackground
    fun previousReaderBackground(): Int {
        // Falls back to -1 both when the fragment has no arguments and when the key was never
        // written.
        return arguments?.getInt(ARGUMENT_PREVIOUS_BACKGROUND, -1) ?: -1
    }

    /**
     * Writes this fragment's current background under the same key previousReaderBackground reads,
     * so a fragment created with this bundle can learn which background preceded it.
     */
    internal fun prepareArguments(arguments: Bundle) {
        arguments.putInt(ARGUMENT_PREVIOUS_BACKGROUND, currentReaderBackground())
    }

    /**
     * Assigned during construction, so it already exists when onViewCreated registers it. Each
     * state subtype is dispatched to its same-named hook, which keeps the routing in one place for
     * all subclasses.
     */
    private val stateObserver = Observer<PaymentViewModel.State> { transactionState ->
        when (transactionState) {
            is PaymentViewModel.State.BluetoothDisabled -> onBluetoothDisabled(
                transactionState
            )
            is PaymentViewModel.State.ConnectReader -> onConnectReader(transactionState)
            is PaymentViewModel.State.ConnectingToReader -> onConnectingToReader(transactionState)
            is PaymentViewModel.State.ReaderIsSwitchedOff -> onReaderIsSwitchedOff(
                transactionState
            )
            is PaymentViewModel.State.WakingUpReader -> onWakingUpReader(
                transactionState
            )
            is PaymentViewModel.State.ReaderUpdating -> onReaderUpdating(
                transactionState
            )
            is PaymentViewModel.State.UpdateFailed -> onUpdateFailed(transactionState)
            is PaymentViewModel.State.ReaderRebooting -> onReaderRebooting(
                transactionState
            )
            is PaymentViewModel.State.SelectInstallment -> onSelectInstallment(
                transactionState as PaymentViewModel.State.SelectInstallment
            )
            is PaymentViewModel.State.WaitingForGratuity -> onWaitingForGratuity(
                transactionState
            )
            is PaymentViewModel.State.GratuityNotSupported -> onGratuityNotSupported(
                transactionState
            )
            is PaymentViewModel.State.CancelingGratuity -> onCancelingGratuity(
                transactionState
            )
            is PaymentViewModel.State.WrongGratuityValue -> onWrongGratuityValue(
                transactionState
            )
            is PaymentViewModel.State.StartingTransaction -> onStartingTransaction(
                transactionState
            )
            is PaymentViewModel.State.PresentCard -> onPresentCard(transactionState)
            is PaymentViewModel.State.SelectAccessibilityMode -> onSelectAccessibilityMode(transactionState)
            is PaymentViewModel.State.ConfigureAccessibilityMode -> onConfigureAccessibilityMode(transactionState)
            is PaymentViewModel.State.CardPresented -> onCardPresented(transactionState)
            is PaymentViewModel.State.PaymentAppsList -> onPaymentAppsList(
                transactionState
            )
            is PaymentViewModel.State.PinEntrance -> onPinEntrance(transactionState)
            is PaymentViewModel.State.WrongPinEntered -> onWrongPinEntered(
                transactionState
            )
            is PaymentViewModel.State.Authorizing -> onAuthorizing(transactionState)
            is PaymentViewModel.State.RequireSignature -> onRequireSignature(
                transactionState
            )
            is PaymentViewModel.State.UploadingSignature -> onUploadingSignature(
                transactionState
            )
            is PaymentViewModel.State.WaitingCardRemoval -> onWaitingCardRemoval(
                transactionState
            )
            is PaymentViewModel.State.Approved -> onApproved(transactionState)
            is PaymentViewModel.State.Completed -> onCompleted(transactionState)
            is PaymentViewModel.State.Failed -> onFailed(transactionState)
            is PaymentViewModel.State.Canceling -> onCanceling(transactionState)
        }
    }

    /**
     * Key shared by prepareArguments and previousReaderBackground; both must use it for the value
     * to round-trip.
     */
    private companion object {
        const val ARGUMENT_PREVIOUS_BACKGROUND =
            "com::zalsavel::PaymentFragment::ARGUMENT_PREVIOUS_BACKGROUND"
    }
}

/**
 * Marks an Int that is the reader background of the fragment shown before, or -1 when none.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class PreviousReaderBackground
