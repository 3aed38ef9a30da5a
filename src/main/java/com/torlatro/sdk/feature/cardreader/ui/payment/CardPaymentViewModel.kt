/*
 * Decides whether and how the payment screen can cancel a card transaction by mapping a
 * PaymentViewModel's transaction states onto a local State. The model's state is observed from
 * construction until onCleared, and update turns each transaction state into a cancel
 * availability. The screen's Cancel, confirm and dismiss intents move the local state, and forward
 * PaymentViewModel.ViewIntent.Cancel to the model when the cancel must reach the transaction.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

public class CardPaymentViewModel : ViewModel() {

    private val _state = MutableState.create<State>(State.NotAvailable)

    private val model = PaymentViewModel.create(CardReaderFeature.Configuration.transactionsManager)

    val transactionState: LiveData<PaymentViewModel.State> = model.state.toLiveData()

    private val observer = object: StateObserver<PaymentViewModel.State> {
        override fun onNext(state: PaymentViewModel.State) {
            // Each transaction state replaces the local state through update, which keeps an open
            // confirmation prompt open.
            _state.update { it.update(state) }
        }
    }

    internal val state: LiveData<State> = _state.toLiveData()

    /**
     * Transaction intents go straight to the model and leave the local State unchanged.
     */
    fun intent(viewIntent: PaymentViewModel.ViewIntent): Unit = model.intent(viewIntent)

    public fun intent(viewIntent: ViewIntent) {
        when (viewIntent) {
            ViewIntent.Cancel -> _state.update { it.cancel() }
            ViewIntent.DismissTransactionCancel -> _state.update { it.dismissTransactionCancel() }
            ViewIntent.ConfirmTransactionCancel -> _state.update { it.confirmTransactionCancel() }
        }
    }

    internal sealed class State {

        object NotAvailable : State()

        object CanFinish : State()

        object NoPromptNeeded : State()

        object PromptNeeded : State()

        /**
         * Holds the state that a dismiss restores or that a confirm acts on.
         */
        class PromptVisible(val state: State) : State()

        object Finished : State()
    }

    public sealed class ViewIntent {
        object Cancel : ViewIntent()

        object ConfirmTransactionCancel : ViewIntent()

        object DismissTransactionCancel : ViewIntent()
    }

    /**
     * NoPromptNeeded cancels at once and drops to NotAvailable, PromptNeeded opens a confirmation,
     * and CanFinish ends the screen.
     */
    private fun State.cancel(): State = when (this) {
        State.Finished,
        State.NotAvailable -> this

        State.CanFinish -> State.Finished

        State.NoPromptNeeded -> {
            model.intent(PaymentViewModel.ViewIntent.Cancel)
            State.NotAvailable
        }

        State.PromptNeeded -> State.PromptVisible(this)
        is State.PromptVisible -> this
    }

    /**
     * Acts only while a prompt is visible. A wrapped CanFinish finishes and a wrapped NotAvailable
     * is returned unchanged. Any other wrapped state sends Cancel to the model and returns that
     * state, which closes the prompt.
     */
    private fun State.confirmTransactionCancel(): State = when (this) {
        is State.PromptVisible -> when (state) {
            is State.CanFinish -> State.Finished
            State.NotAvailable -> state
            else -> {
                model.intent(PaymentViewModel.ViewIntent.Cancel)
                state
            }
        }

        else -> this
    }


    private fun State.dismissTransactionCancel(): State = when (this) {
        is State.PromptVisible -> state
        else -> this
    }

    /**
     * Initial and Loading keep the current state. For example, PresentCard from a DatecsTouchV1
     * reader gives PromptNeeded, while from another reader it gives NoPromptNeeded only if it is
     * also a CancelableState, and NotAvailable otherwise.
     */
    private fun State.update(transactionState: PaymentViewModel.State) = when (transactionState) {
        is PaymentViewModel.State.Initial -> this

        is PaymentViewModel.State.Loading -> this

        is PaymentViewModel.State.SelectInstallment -> State.NoPromptNeeded

        is PaymentViewModel.State.WaitingForGratuity -> State.PromptNeeded

        is PaymentViewModel.State.WrongGratuityValue -> if (transactionState.cardReaderInfo.model == ReaderModel.DatecsV3) State.PromptNeeded else if (transactionState is PaymentViewModel.CancelableState) State.NoPromptNeeded else State.NotAvailable

        is PaymentViewModel.State.RequireSignature -> State.PromptNeeded

        is PaymentViewModel.State.PresentCard -> if (transactionState.cardReaderInfo.model == ReaderModel.DatecsTouchV1) State.PromptNeeded else if (transactionState is PaymentViewModel.CancelableState) State.NoPromptNeeded else State.NotAvailable


        is PaymentViewModel.State.PinEntrance -> if (transactionState.cardReaderInfo.model == ReaderModel.DatecsTouchV1) State.PromptNeeded else State.NoPromptNeeded

        is PaymentViewModel.State.PaymentAppsList -> State.NoPromptNeeded

        is PaymentViewModel.State.Completed -> State.CanFinish

        is PaymentViewModel.State.Failed -> State.CanFinish

        is PaymentViewModel.CancelableState -> State.NoPromptNeeded

        else -> State.NotAvailable
    }.let {
        when {
            // An open prompt survives a state that still allows an action, so
            // PromptVisible(PromptNeeded) receiving Completed becomes PromptVisible(CanFinish),
            // while NotAvailable closes the prompt.
            it != State.NotAvailable && it !is State.PromptVisible && this is State.PromptVisible -> State.PromptVisible(it)
            else -> it
        }
    }

    init {
        model.state.addObserver(observer)
    }

    public override fun onCleared() {
        super.onCleared()
        // Removing the observer stops transaction states from updating this cleared view model.
        model.state.removeObserver(observer)
    }
}
