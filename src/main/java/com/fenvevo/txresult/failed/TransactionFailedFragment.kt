/*
 * Shows the failed-transaction screen. Dagger injects the view model factory in onAttach, and the
 * view model is built from that factory on first use. onViewCreated wires the dismiss button to
 * the view model and adjusts the host activity's layout.
 */
package com.fenvevo.txresult.failed

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.extensions.viewBinding
import com.fenvevo.txresult.R
import com.fenvevo.txresult.api.TransactionResultFragment
import com.fenvevo.txresult.api.di.dagger.TxResultDaggerHandler
import com.fenvevo.txresult.databinding.FragmentTransactionFailedBinding
import com.fenvevo.txresult.util.adjustLayout
import javax.inject.Inject

class TransactionFailedFragment :
    TransactionResultFragment(R.layout.fragment_transaction_failed) {

    @Inject
    lateinit var viewModelFactory: TransactionFailedViewModel.TransactionFailedViewModelFactory

    private val binding by viewBinding(FragmentTransactionFailedBinding::bind)

    /**
     * Lazy so that viewModelFactory is read only after onAttach has injected it; reading it
     * earlier would throw on the uninitialized lateinit.
     */
    private val viewModel: TransactionFailedViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[TransactionFailedViewModel::class.java]
    }

    private fun setupViews() {
        binding.btnDismiss.setOnClickListener {
            viewModel.dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Must run before any click can reach viewModel.
        TxResultDaggerHandler.getTxResultInternalComponent().inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupViews()
        requireActivity().adjustLayout()
    }
}
