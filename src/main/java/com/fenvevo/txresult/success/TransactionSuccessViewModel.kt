/*
 * Drives the screen shown after a successful transaction. updateScreenData stores the screen data
 * and formats the total, cash and tip amounts into a StateFlow of UI state. handlePrintingSetup
 * and printReceipt collect flows from the printing use cases and fold printing progress,
 * print-button visibility and printer errors into that same state. Most errors become a
 * notification built from title and message resources, while a missing permission becomes a
 * one-off event on a channel. updateScreenData must first be called with non-null data, because
 * the printing calls and the formatting helpers read a lateinit property.
 */
package com.fenvevo.txresult.success

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.fenvevo.base.common.util.LocalMoneyFormatUtils
import com.fenvevo.print.contract.helper.FailureReasonStringMapper
import com.fenvevo.txresult.R
import com.fenvevo.txresult.api.TxResultApi
import com.fenvevo.txresult.api.TxResultScreenEvent
import com.fenvevo.txresult.api.model.AdditionalTransactionDetails
import com.fenvevo.txresult.api.model.CashAdditionalTransactionDetails
import com.fenvevo.txresult.api.model.TipAdditionalTransactionDetails
import com.fenvevo.txresult.api.model.TransactionSuccessScreenData
import com.fenvevo.txresult.success.model.CashInfo
import com.fenvevo.txresult.success.model.TipInfo
import com.fenvevo.txresult.success.model.TransactionSuccessNotification
import com.fenvevo.txresult.success.model.TransactionSuccessUiEvent
import com.fenvevo.txresult.success.model.TransactionSuccessUiState
import com.fenvevo.txresult.usecase.PrintReceiptUseCase
import com.fenvevo.txresult.usecase.SetupPrintingUseCase

import logging.Logger

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Takes its collaborators through the constructor and is built by the nested factory below.
 */
public class TransactionSuccessViewModel(
    private val txResultApi: TxResultApi,
    private val setupPrintingUseCase: SetupPrintingUseCase,
    private val printReceiptUseCase: PrintReceiptUseCase,
    private val failureReasonStringMapper: FailureReasonStringMapper,
) : ViewModel() {

    /**
     * Set only by updateScreenData with non-null data. Reading it before that throws
     * UninitializedPropertyAccessException, and a null argument leaves the earlier value in place.
     */
    private lateinit var transactionSuccessScreenData: TransactionSuccessScreenData

    /**
     * The state starts from the default-constructed value, and callers see it only through the
     * read-only uiState.
     */
    private val _uiState = MutableStateFlow(TransactionSuccessUiState())
    public val uiState: StateFlow<TransactionSuccessUiState> = _uiState.asStateFlow()

    /**
     * A default Channel is a rendezvous channel, so send suspends until a collector takes the
     * event. receiveAsFlow gives each event to exactly one collector, so the event is not
     * replayed.
     */
    private val _eventChannel = Channel<TransactionSuccessUiEvent>()
    public val events: Flow<TransactionSuccessUiEvent> = _eventChannel.receiveAsFlow()

    /**
     * Formats cash paid and cash back in the screen's currency only when the details are cash
     * details, and returns null otherwise. For tip details, cashInfo in the state therefore
     * becomes null.
     */
    private fun AdditionalTransactionDetails.asCashInfo(): CashInfo? {
        return if (this is CashAdditionalTransactionDetails) {
            val cashData = this
            val paid = LocalMoneyFormatUtils.formatAmount(
                cashData.cashPaid,
                transactionSuccessScreenData.currency
            )
            val back = LocalMoneyFormatUtils.formatAmount(
                cashData.cashBack,
                transactionSuccessScreenData.currency
            )
            CashInfo(paid, back)
        } else {
            null
        }
    }

    /**
     * Same pattern as asCashInfo: it returns formatted tip info only for tip details and null
     * otherwise.
     */
    private fun AdditionalTransactionDetails.asTipInfo(): TipInfo? {
        return if (this is TipAdditionalTransactionDetails) {
            val tipData = this
            val tip = LocalMoneyFormatUtils.formatAmount(
                tipData.tipAmount,
                transactionSuccessScreenData.currency
            )
            TipInfo(tip)
        } else {
            null
        }
    }

    /**
     * MutableStateFlow.update retries the reducer in a compare-and-set loop when the state changes
     * concurrently. A reducer may therefore run more than once and must only derive a new state.
     */
    private fun updateUiState(reducer: (TransactionSuccessUiState) -> TransactionSuccessUiState) {
        _uiState.update(reducer)
    }

    private suspend fun updateUiStateForPrinterError(
        printerError: PrintReceiptUseCase.PrinterError?
    ) {
        // Runs before the error is examined, so every error, and also null, leaves the printing
        // spinner off.
        updateUiState { it.copy(printingInProgress = false) }
        when (printerError) {
            // Suspends until the screen collects the event, which then asks for the Bluetooth
            // permission.
            PrintReceiptUseCase.PrinterError.RequiresPermission -> {
                _eventChannel.send(TransactionSuccessUiEvent.RequestBluetoothPermissionEvent)
            }

            PrintReceiptUseCase.PrinterError.InsufficientTransactionData -> {
                updateUiState { uiState ->
                    uiState.copy(
                        transactionSuccessNotification = TransactionSuccessNotification(
                            titleStringRes = R.string.sumup_txresult_print_missing_transaction_data_title,
                            messageStringRes = R.string.sumup_txresult_print_missing_transaction_data_message,
                        )
                    )
                }
            }

            PrintReceiptUseCase.PrinterError.PrintingTimedOut -> {
                updateUiState { uiState ->
                    uiState.copy(
                        transactionSuccessNotification = TransactionSuccessNotification(
                            titleStringRes = R.string.sumup_txresult_print_timed_out_title,
                            messageStringRes = R.string.sumup_txresult_print_timed_out_message,
                        )
                    )
                }
            }

            PrintReceiptUseCase.PrinterError.ReceiptDownloadFailed -> {
                updateUiState { uiState ->
                    uiState.copy(
                        transactionSuccessNotification = TransactionSuccessNotification(
                            titleStringRes = R.string.sumup_txresult_print_receipt_download_failed_title,
                            messageStringRes = R.string.sumup_txresult_print_receipt_download_failed_message,
                        )
                    )
                }
            }

            is PrintReceiptUseCase.PrinterError.PrintJobFailed -> {
                // This error carries a reason that the mapper turns into the title and message
                // values used for the notification.
                val title =
                    failureReasonStringMapper.getTitleForFailureReason(printerError.reason)
                val description =
                    failureReasonStringMapper.getMessageForFailureReason(printerError.reason)
                updateUiState { uiState ->
                    uiState.copy(
                        transactionSuccessNotification = TransactionSuccessNotification(
                            titleStringRes = title,
                            messageStringRes = description
                        )
                    )
                }
            }

            // The current callers only pass non-null errors. For null, only the progress reset
            // above takes effect.
            null -> {}
        }
    }

    /**
     * Launched in viewModelScope, so the call is cancelled when the view model is cleared. The
     * returned Job lets callers wait for it or cancel it.
     */
    public fun dismiss(): Job = viewModelScope.launch {
        txResultApi.sendEvent(TxResultScreenEvent.TxSuccessScreenDismissedEvent)
    }

    /**
     * Each call starts a new collection that runs until the flow completes or the scope is
     * cancelled. When an emission carries an error, only the error path runs, and print-button
     * visibility keeps its previous value.
     */
    public fun handlePrintingSetup(): Job = viewModelScope.launch {
        setupPrintingUseCase.invoke(transactionSuccessScreenData.transactionMetaData)
            .collect { state ->
                state.printState.printerError?.let {
                    updateUiStateForPrinterError(it)
                } ?: run {
                    updateUiState { uiState ->
                        uiState.copy(
                            showPrintButton = state.printButtonVisible,
                            printingInProgress = state.printState.currentlyPrinting,
                        )
                    }
                }
            }
    }

    /**
     * Clears the notification so the screen stops showing it after the user dismisses it.
     */
    public fun notificationDismissed() {
        updateUiState { it.copy(transactionSuccessNotification = null) }
    }

    /**
     * Takes the same route as handlePrintingSetup, but each emission can change only the error
     * notification and the progress flag, never button visibility.
     */
    public fun printReceipt(): Job = viewModelScope.launch {
        printReceiptUseCase.invoke(transactionSuccessScreenData.transactionMetaData)
            .collect { state ->
                state.printerError?.let {
                    updateUiStateForPrinterError(it)
                } ?: run {
                    updateUiState { it.copy(printingInProgress = state.currentlyPrinting) }
                }
            }
    }

    /**
     * A null argument is only logged, and the stored data and UI state stay unchanged. For
     * example, with cash details the state gets a formatted cashInfo and a null tipInfo; with no
     * details, both are null.
     */
    public fun updateScreenData(transactionSuccessScreenData: TransactionSuccessScreenData?) {
        if (transactionSuccessScreenData == null) {
            Logger.log("No transaction success screen data provided!")
            return
        }
        // Must be assigned before the extension helpers below run, because they read the currency
        // from this property.
        this.transactionSuccessScreenData = transactionSuccessScreenData
        val formattedAmount = LocalMoneyFormatUtils.formatAmount(
            transactionSuccessScreenData.totalAmount,
            transactionSuccessScreenData.currency
        )
        // Replaces only the three amount fields and keeps printing and notification state as they
        // are.
        updateUiState { uiState ->
            uiState.copy(
                totalAmount = formattedAmount,
                cashInfo = transactionSuccessScreenData.additionalTransactionDetails?.asCashInfo(),
                tipInfo = transactionSuccessScreenData.additionalTransactionDetails?.asTipInfo(),
            )
        }
    }

    /**
     * Receives the same four dependencies through injection and passes them on to each view model
     * it creates.
     */
    public class TransactionSuccessViewModelFactory @Inject constructor(
        private val txResultApi: TxResultApi,
        private val setupPrintingUseCase: SetupPrintingUseCase,
        private val printReceiptUseCase: PrintReceiptUseCase,
        private val failureReasonStringMapper: FailureReasonStringMapper,
    ) : ViewModelProvider.Factory {

        /**
         * Builds a TransactionSuccessViewModel whatever modelClass asks for, and casts it to the
         * requested type without checking.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TransactionSuccessViewModel(
                txResultApi = txResultApi,
                setupPrintingUseCase = setupPrintingUseCase,
                printReceiptUseCase = printReceiptUseCase,
                failureReasonStringMapper = failureReasonStringMapper,
            ) as T
        }
    }
}
