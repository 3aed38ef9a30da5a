/*
 * Shows the screen after a successful transaction, with the amount, an optional cash or tip detail
 * line, a print-receipt button and a dismissible notification. The screen data travels in the
 * fragment arguments to the view model, and the views are redrawn from the view model's state flow
 * while the fragment is started. Button and notification clicks go back to the view model as plain
 * calls. Injection in onAttach has to happen before the lazy view model is first read in
 * onViewCreated.
 */
package com.fenvevo.txresult.success

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fenvevo.base.common.extensions.viewBinding
import com.fenvevo.txresult.R
import com.fenvevo.txresult.api.TransactionResultFragment
import com.fenvevo.txresult.api.di.dagger.TxResultDaggerHandler
import com.fenvevo.txresult.api.model.TransactionSuccessScreenData
import com.fenvevo.txresult.databinding.FragmentTransactionSuccessBinding
import com.fenvevo.txresult.success.model.TransactionSuccessUiEvent
import com.fenvevo.txresult.success.model.TransactionSuccessUiState
import com.fenvevo.txresult.util.adjustLayout
import kotlinx.coroutines.launch
import javax.inject.Inject

class TransactionSuccessFragment :
    TransactionResultFragment(R.layout.fragment_transaction_success) {

    @Inject
    lateinit var viewModelFactory: TransactionSuccessViewModel.TransactionSuccessViewModelFactory

    private val binding by viewBinding(FragmentTransactionSuccessBinding::bind)

    /**
     * The view model is lazy so that the factory is read only after onAttach has injected it.
     * Reading it earlier would throw, because the lateinit property is still uninitialized.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            owner = this@TransactionSuccessFragment,
            factory = viewModelFactory
        )[TransactionSuccessViewModel::class.java]
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This has to run before onViewCreated, since the viewModel delegate needs
        // viewModelFactory.
        TxResultDaggerHandler.getTxResultInternalComponent().inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupViews()
        setupObservers()
        requireActivity().adjustLayout()
        // requireArguments throws if the fragment was built without the bundle from newInstance,
        // and getParcelable gives null if the key is missing.
        viewModel.updateScreenData(requireArguments().getParcelable(SCREEN_DATA))
        viewModel.handlePrintingSetup()
    }

    private fun setupObservers() {
        lifecycleScope.launch {
            // Both collectors are cancelled when the lifecycle drops below STARTED and relaunched
            // on return, so the views are not touched while stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each flow gets its own coroutine because collect suspends indefinitely, so one
                // loop would starve the other.
                launch { viewModel.uiState.collect { handleNewUiState(it) } }
                launch { viewModel.events.collect { handleUiStateEvent(it) } }
            }
        }
    }

    private fun handleNewUiState(uiState: TransactionSuccessUiState) {
        updateTransactionInfo(binding, uiState)
        updatePrintButton(binding, uiState)
        updateNotification(binding, uiState)
    }

    private fun handleUiStateEvent(uiStateEvent: TransactionSuccessUiEvent) {
        when (uiStateEvent) {
            // The when is exhaustive over the event type, and this event is received but ignored.
            TransactionSuccessUiEvent.RequestBluetoothPermissionEvent -> {
                // Nothing to do for this event
            }
        }
    }

    private fun setupViews() {
        binding.notificationAndButtons.apply {
            btnDone.setOnClickListener {
                viewModel.dismiss()
            }
            btnPrint.setOnClickListener {
                viewModel.printReceipt()
            }
            toastNotification.setOnDismissClickedListener {
                viewModel.notificationDismissed()
            }
        }
    }

    private fun updateNotification(
        binding: FragmentTransactionSuccessBinding,
        uiState: TransactionSuccessUiState
    ) {
        // The toast is only ever shown here and never hidden, so a null notification leaves it as
        // it was.
        uiState.transactionSuccessNotification?.let { notification ->
            binding.notificationAndButtons.toastNotification.apply {
                // With no title resource the title is not set, so any earlier title stays.
                notification.titleStringRes?.let { setTitle(getString(it)) }
                setMessage(getString(notification.messageStringRes))
                isVisible = true
            }
        }
    }

    private fun updatePrintButton(
        binding: FragmentTransactionSuccessBinding,
        uiState: TransactionSuccessUiState
    ) {
        binding.notificationAndButtons.btnPrint.apply {
            isVisible = uiState.showPrintButton
            // While printing, the button is disabled and relabelled. For example,
            // printingInProgress = true gives a disabled button showing the in-progress text,
            // which blocks repeated print requests.
            isEnabled = !uiState.printingInProgress
            text = if (uiState.printingInProgress) {
                getString(R.string.sumup_txresult_print_in_progress)
            } else {
                getString(R.string.sumup_txresult_print_receipt)
            }
        }
    }

    private fun updateTransactionInfo(
        binding: FragmentTransactionSuccessBinding,
        uiState: TransactionSuccessUiState
    ) {
        binding.tvAmount.text = uiState.totalAmount
        uiState.cashInfo?.let {
            binding.tvDetails.text =
                getString(R.string.sumup_txresult_cash_result_info, it.cashPaid, it.cashBack)
            binding.tvDetails.isVisible = true
        }
        // If both cashInfo and tipInfo are set, this assignment runs second, so the tip text
        // replaces the cash text.
        uiState.tipInfo?.let {
            binding.tvDetails.text =
                getString(R.string.sumup_txresult_tip_result_info, it.tipAmount)
            binding.tvDetails.isVisible = true
        }
        // The details line is hidden only when both are null. Otherwise one of the branches above
        // has already made it visible.
        if (uiState.cashInfo == null && uiState.tipInfo == null) {
            binding.tvDetails.isGone = true
        }
    }

    companion object {
        private const val SCREEN_DATA = "screen_data"
        /**
         * The data is stored under SCREEN_DATA, which is the key onViewCreated reads back.
         */
        fun newInstance(
            transactionSuccessScreenData: TransactionSuccessScreenData
        ) = TransactionSuccessFragment().apply {
            arguments = bundleOf(SCREEN_DATA to transactionSuccessScreenData)
        }
    }
}
